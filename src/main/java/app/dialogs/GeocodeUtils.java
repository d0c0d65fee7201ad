/*
 * Static helpers for a geocoding web request and its reply, plus a notification channel helper.
 * buildGeocodeUrl appends a caller's query to the geocode JSON endpoint, or to the base given by
 * the geocode.url system property. fetchUrl downloads a URL's body as one string, and parseResults
 * turns that text into the results array while reporting problems by toast. parseAddress splits
 * one result's formatted_address into street and city.
 */
package app.dialogs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.share.AppUtils;
import app.fingerprint.AesCrypto;
import app.dialogs.geo.AddressParts;

import com.service.secretary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GeocodeUtils {

    /**
     * Splits formatted_address at ", " and scans back from the last token to index 1 for one
     * starting with a digit. Example: "A, B, 12 C, D" gives street "A, B" and city "12 C, D". A
     * single token gives street = whole text and city "".
     */
    public static AddressParts parseAddress(JSONObject address) throws JSONException {
        String formatted = address.getString("formatted_address");
        AddressParts result = new AddressParts();
        result.street = result.city = "";
        String[] tokens = formatted.split(", ");
        if (tokens.length > 1) {
            int zipIndex;
            // The loop stops at index 1, so token 0 is never taken as the city start. Example: "10
            // Main St, Town" checks only "Town", finds no digit, and gives street "10 Main St" and
            // city "Town".
            for (zipIndex = tokens.length - 1; zipIndex > 0; zipIndex--) {
                char c = tokens[zipIndex].charAt(0);
                boolean isZip = c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' ||
                        c == '6' || c == '7' || c == '8' || c == '9';
                if (isZip) {
                    break;
                }
            }
            // Reached only when no token from index 1 on starts with a digit. Example: "A, B"
            // gives street "A" and city "B".
            if (zipIndex == 0) {
                zipIndex++;
            }
            // Street joins the tokens before zipIndex, and city joins the rest. Example: "A, B, C"
            // ends at zipIndex 1, giving street "A" and city "B, C".
            result.street = tokens[0];
            for (int i = 1; i < zipIndex; i++) {
                result.street = result.street.concat(", ").concat(tokens[i]);
            }
            result.city = tokens[zipIndex];
            for (int i = zipIndex + 1; i < tokens.length; i++) {
                result.city = result.city.concat(", ").concat(tokens[i]);
            }
        } else {
            result.street = formatted;
        }
        return result;
    }

    /**
     * Returns null, after telling the user why, for empty input, status OVER_QUERY_LIMIT, a
     * non-empty error_message, or an empty results array. Any parse failure, such as a missing
     * results key, is shown through showError and also yields null.
     */
    public static JSONArray parseResults(Context context, String json) {
        JSONArray results = null;
        try {
            if (!AppUtils.isNullOrEmpty(json)) {
                JSONObject response = new JSONObject(json);
                // status is read with opt, so a reply without it moves on to the error_message
                // check.
                String status = (String)response.opt("status");
                if (AppUtils.stringsEqual(status, "OVER_QUERY_LIMIT")) {
                    AppUtils.showToast(context, context.getString(R.string.com_over_query_limit), Toast.LENGTH_SHORT);
                } else {
                    String error = (String)response.opt("error_message");
                    if (AppUtils.isNullOrEmpty(error)) {
                        results = response.getJSONArray("results");
                        if (results.length() == 0) {
                            results = null;
                            AppUtils.showToast(context, context.getString(R.string.com_no_record), Toast.LENGTH_SHORT);
                        }
                    } else {
                        AppUtils.showLongToast(context, error);
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.showError(ex, context);
        }
        return results;
    }

    /**
     * Returns null below API level O. Otherwise it builds a channel with low importance and public
     * lock-screen visibility, registers it when the NotificationManager is available, and returns
     * it either way.
     */
    public static NotificationChannel createNotificationChannel(Context context, String id, int nameId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(nameId);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager;
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
            return mChannel;
        }
        return null;
    }

    /**
     * Reads the body with readLine and appends the lines with nothing between them, so "a\nb"
     * comes back as "ab". For HTTP error statuses getInputStream throws an IOException to the
     * caller; the finally block still closes the stream and disconnects.
     */
    public static String fetchUrl(String strUrl) throws IOException {
        String content = "";
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)(new URL(strUrl)).openConnection();
            connection.connect();
            inputStream = connection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

            StringBuffer sb = new StringBuffer();

            String line;
            while( (line = br.readLine())  != null){
                sb.append(line);
            }

            content = sb.toString();
            br.close();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return content;
    }

    /**
     * codeBuilder is appended as is, so it has to carry its own "?". Example: "?address=X" gives
     * ".../geocode/json?address=X&key=..." when the property is unset.
     */
    public static StringBuilder buildGeocodeUrl(StringBuilder codeBuilder) throws
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The geocoding stand-in (stubs/geocode), set by -Dgeocode.url, takes the web service's place and needs no key.
        if (System.getProperty("geocode.url") != null)
            return new StringBuilder(System.getProperty("geocode.url")).append(codeBuilder);
        String key = "qib8lik" + "s1k8eusct" + "8hul959pqh";
        String salt = "639D2C9EB86" + "8669069B946" + "5C7AF4D96101A5" + "D299427A0EC1" +
                "B7EC96C31D20C7A8074582AA" + "F8C46DE0B2EBC8EFCCFAF2E0";

        // The key is produced at call time by AesCrypto.decrypt from the two constants. Its
        // failures surface as the checked exceptions declared on this method.
        key = AesCrypto.decrypt(key, salt);
        return new StringBuilder("https://maps.googleapis.com/maps/api/geocode/json").append(codeBuilder)
                .append("&key=").append(key);

    }

}
