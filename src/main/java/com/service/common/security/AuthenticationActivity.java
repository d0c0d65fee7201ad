/*
 * Shows a four-digit PIN keypad that either checks an entered PIN against the stored one or walks
 * the user through defining, confirming or removing a PIN, with optional fingerprint unlock on API
 * 23 and later. Other activities call requireAuthentication, which launches this screen in
 * Authenticate mode with request code 7667 once the configured time limit since the last
 * successful check has passed. The normal PIN and a separate reset PIN are each encrypted with a
 * fresh random salt and written both to private SharedPreferences and to the app database. A wrong
 * entry starts a PinDelayTask that keeps the keypad disabled for timeoutMillis before the user can
 * try again.
 */
package com.service.common.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialogs.AppUtils;
import app.dialogs.DatabaseApplication;
import app.fingerprint.AesCrypto;
import app.fingerprint.FingerprintHandler;
import app.image.BaseDatabase;

import com.service.common.preferences.SecurityPreference;
import com.service.secretary.R;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AuthenticationActivity extends Activity implements FingerprintHandler.Callback {
    public static final int ZERO_VALUE = 0;
    /**
     * Callers pass a constant's ordinal in the "operation" extra and onCreate maps it back with
     * values()[...], so reordering or inserting constants changes which mode an existing caller
     * gets; for example operation 0 is always the first constant, Authenticate.
     */
    public enum PinMode {
        Authenticate,
        DefinePin,
        ConfirmPin,
        RemovePin,
        ConfirmOperation,
        DefineResetPin,     // Used for reset
        ConfirmResetPin     // Used for reset
    }

    /**
     * Digits typed so far, never more than four: clickPin appends one per key press and the delete
     * button trims the last one.
     */
    public String enteredPin = "";         //$NON-NLS-1
    public TextView statusText;
    /**
     * PIN captured in a Define mode, compared with the second entry in the matching Confirm mode
     * and cleared by PinDelayTask when the two differ.
     */
    public String firstPin = "";           //$NON-NLS-1
    /**
     * Changes while the screen is open: DefinePin becomes ConfirmPin after four digits and a
     * failed confirmation turns it back, likewise for the reset pair.
     */
    public PinMode mode;
    /**
     * Delay applied after a wrong PIN; it starts at 2000 ms, grows by 1500 ms after each failed
     * check and is carried across recreation under the "milliseconds" key.
     */
    public int timeoutMillis = 2000;
    /**
     * Disabled while a complete PIN is being processed and re-enabled by PinDelayTask.
     */
    public View keyboardLayout;
    public View pinView1;
    public View pinView2;
    public View pinView3;
    public View pinView4;

    // fingerprint authentication
    public FingerprintHandler fingerprintAuth = null;

    /**
     * Returns true when the caller may carry on: no PIN is set, the last validation is recent
     * enough (the timestamp is then refreshed), or an exception was raised and shown as a toast.
     * Otherwise it starts this activity for result with request code 7667 and returns false, so
     * the caller must wait for its activity result before continuing.
     */
    public static boolean requireAuthentication(Activity activity){
        try {
            if (AuthenticationActivity.isPinSet(activity)){
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                int indexTimeLimit = preferences.getInt("prefSecurityTimeoutIndex", -1);
                // With no saved choice the entry at index 2 of TimeLimitValues is used.
                if (indexTimeLimit == -1){
                    indexTimeLimit = 2;
                }
                String [] listTimeLimit = activity.getResources().getStringArray(R.array.TimeLimitValues);
                int secondsLimit = AppUtils.parseIntSafe(listTimeLimit[indexTimeLimit]);

                long lastValidation = preferences.getLong("validateLastTime", 0);          //$NON-NLS-1
                Long currentTime = AppUtils.getCurrentTimeSeconds();
                // Example: last check at 1000 s with a 60 s limit; at 1059 s access is granted and
                // the stamp becomes 1059, while at 1060 s the PIN screen opens.
                if (currentTime >= lastValidation + secondsLimit) {
                    Intent intent = new Intent(activity, com.service.common.security.AuthenticationActivity.class);
                    intent.putExtra("operation", 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivityForResult(intent, 7667);
                    return false;
                }
                // Refreshing on every granted pass means the limit counts from the last access
                // rather than from the last PIN entry.
                preferences.edit().putLong("validateLastTime", currentTime).commit();     //$NON-NLS-1
            }
            return true;
        }catch (Exception ex){
            app.share.AppUtils.showExceptionToast(ex, activity);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle parameters = getIntent().getExtras();

        super.onCreate(savedInstanceState);

        AppUtils.applyLanguagePreference(this);
        this.setTitle(getApplicationInfo().labelRes);
        setContentView(R.layout.ref_activity_authentication);

        // Converts the ordinal extra back to a mode; a missing "operation" key gives ordinal 0,
        // Authenticate.
        mode = PinMode.values()[parameters.getInt("operation", 0)];

        pinView1 = findViewById(R.id.viewPin1);
        pinView2 = findViewById(R.id.viewPin2);
        pinView3 = findViewById(R.id.viewPin3);
        pinView4 = findViewById(R.id.viewPin4);
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(getApplicationInfo().labelRes);

        keyboardLayout = findViewById(R.id.LayoutKeyboard);

        // Remove last char button
        ImageButton imgDeletePin = findViewById(R.id.btnDelete);
        imgDeletePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enteredPin.length() > 0) {
                    enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                    updatePinDots();
                }
            }
        });
        imgDeletePin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears every digit at once; returning false leaves the event unconsumed, so a
                // following click only finds an already empty entry.
                resetEntry();
                return false;
            }
        });

        //-----------------------
        // FINGERPRINT HANDLING
        //-----------------------
        ImageView imgFingerprint = findViewById(R.id.ImgFingerprint);
        TextView txtFingerprintStatus = findViewById(R.id.TxtFingerprintStatus);

        // Fingerprint is offered only when an existing PIN is being checked, on API 23 or later
        // where FingerprintManager exists, when the preference enables it and needFirstPin is not
        // set; icon and status text become visible only if the handler reports the sensor ready.
        if (mode == PinMode.Authenticate || mode == PinMode.ConfirmOperation) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean needFirstPin = getSharedPreferences("PREF_SECURITY", Context.MODE_PRIVATE).getBoolean("needFirstPin", false); //$NON-NLS-1
                if (SecurityPreference.GetFingerprintEnabled(this) && !needFirstPin) {
                    fingerprintAuth = new FingerprintHandler(getSystemService(FingerprintManager.class),
                            imgFingerprint, txtFingerprintStatus, this);
                    if (fingerprintAuth.isFingerprintReady()){
                        imgFingerprint.setVisibility(View.VISIBLE);
                        txtFingerprintStatus.setVisibility(View.VISIBLE);
                    }
                }
            }
        }else if (mode == PinMode.DefinePin || mode == PinMode.DefineResetPin) {
            // Show the instructions while a PIN is being defined
            statusText = findViewById(R.id.txtInsertPin);
            statusText.setText(2131624312);
        }
        // Restores the grown delay so recreating the activity, for example on rotation, does not
        // drop it back to 2000 ms.
        if (savedInstanceState != null){
            timeoutMillis = savedInstanceState.getInt("milliseconds", this.timeoutMillis);        //$NON-NLS-1
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        // Stops a running fingerprint scan; selfCancelled is set before cancel is issued so the
        // handler sees this cancellation flagged, and the signal is dropped so onResume builds a
        // new one.
        if (fingerprintAuth != null) {
            if (fingerprintAuth.cancellationSignal != null) {
                fingerprintAuth.selfCancelled = true;
                fingerprintAuth.cancellationSignal.cancel();
                fingerprintAuth.cancellationSignal = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A CancellationSignal stays cancelled once cancelled, so each resume creates a fresh one
        // and restarts authenticate with the handler as callback, no crypto object and no flags.
        if (fingerprintAuth != null && fingerprintAuth.isFingerprintReady()) {
            fingerprintAuth.cancellationSignal = new CancellationSignal();
            fingerprintAuth.selfCancelled = false;
            fingerprintAuth.fingerprintManager.authenticate(null, fingerprintAuth.cancellationSignal, 0, fingerprintAuth, null);
            fingerprintAuth.iconView.setImageResource(R.drawable.com_ic_fingerprint);
        }
    }

    public final void resetEntry() {
        enteredPin = "";     //$NON-NLS-1
        updatePinDots();
    }

    /**
     * Called with the pressed Button, whose label is the digit appended; presses beyond four
     * digits are ignored. When the fourth digit arrives the keypad is disabled and the branch for
     * the current mode decides the outcome: finish with RESULT_OK, move from a Define mode to its
     * Confirm mode, or start a PinDelayTask that re-enables the keypad later.
     */
    public void clickPin(View view) {
        if (enteredPin.length() < 4) {
            Button buttonPin = (Button) view;

            enteredPin = enteredPin.concat(buttonPin.getText().toString());
            updatePinDots();

            if (enteredPin.length() == 4) {
                try {
                    // Disable keyboard
                    keyboardLayout.setEnabled(false);

                    if (mode == PinMode.Authenticate || mode == PinMode.ConfirmOperation) {
                        boolean correctPin;
                        boolean dataReset = false;

                        // The stored PIN is decrypted again on every check rather than kept in a
                        // field.
                        if (enteredPin.equals(AuthenticationActivity.getStoredPin(this))) {
                            correctPin = true;
                        }else{
                            correctPin = false;

                            // A PIN that does not match is next compared with the reset PIN, kept
                            // under the same key names but in PREF_DATARESET; a match counts as
                            // success but wipes both the reset and the security data.
                            SharedPreferences preferences = getSharedPreferences("PREF_DATARESET", MODE_PRIVATE);
                            String uniqueIdSecured = preferences.getString("salt", null);                                   //$NON-NLS-1
                            String uniqueId = AesCrypto.decrypt(uniqueIdSecured, preferences.getString("password", null));  //$NON-NLS-1

                            // If the PIN equals the reset PIN, clear the stored data
                            if (enteredPin.equals(uniqueId)){
                                correctPin = true;
                                dataReset = true;
                                clearResetData(this);
                                clearSecurityData();

                                BaseDatabase database = null;
                                try {
                                    // After the wipe the database is opened and hasUri called;
                                    // finally closes it whether or not either step throws.
                                    database = ((DatabaseApplication) getApplicationContext()).openDatabase(this , false);
                                    database.hasUri();
                                } catch (Exception ex) {
                                    app.share.AppUtils.showExceptionToast(ex, this);
                                }finally {
                                    if (database != null) {
                                        database.close();
                                    }
                                }
                            }
                        }

                        if (correctPin){
                            // After a reset no PIN remains, so neither the validation time nor the
                            // needFirstPin flag is written.
                            if (!dataReset){
                                // Save validation time
                                saveValidationTime();
                                getSharedPreferences("PREF_SECURITY", MODE_PRIVATE).edit().putBoolean("needFirstPin", false).commit();  //$NON-NLS-1
                            }

                            setResult(RESULT_OK);

                            // This second setResult replaces the first one, adding a DataReset
                            // extra the caller can read.
                            if (dataReset){
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("DataReset", true);           //$NON-NLS-1
                                setResult(RESULT_OK, resultIntent);
                            }

                            finish();
                        } else {
                            // The keypad stays disabled until the task finishes and its delay then
                            // grows.
                            new PinDelayTask(this, timeoutMillis).execute((Void) null);
                        }
                    } else if (mode == PinMode.RemovePin) {
                        if (enteredPin.equals(AuthenticationActivity.getStoredPin(this))){
                            clearSecurityData();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            new PinDelayTask(this, timeoutMillis).execute((Void) null);
                        }
                    } else if (mode == PinMode.DefinePin) {
                        // Show confirmation text
                        statusText.setText(2131624313);
                        // The next four digits are compared with this saved first entry.
                        firstPin = enteredPin;
                        mode = PinMode.ConfirmPin;

                        resetEntry();
                    } else if (mode == PinMode.DefineResetPin) {
                        // Show confirmation text
                        statusText.setText(2131624313);
                        firstPin = enteredPin;
                        mode = PinMode.ConfirmResetPin;

                        resetEntry();
                    } else if (mode == PinMode.ConfirmPin) {
                        // A mismatch sends the flow back to DefinePin once the delay ends, as
                        // handled in onPostExecute.
                        if (enteredPin.equals(firstPin)){
                            // Store PIN
                            storePin(firstPin);

                            setResult(RESULT_OK);
                            finish();
                        } else {
                            new PinDelayTask(this, timeoutMillis).execute((Void) null);
                        }
                    }else if (mode == PinMode.ConfirmResetPin) {
                        if (enteredPin.equals(firstPin)){
                            // Store PIN
                            storeResetPin(firstPin);

                            setResult(RESULT_OK);
                            finish();
                        } else {
                            new PinDelayTask(this, timeoutMillis).execute((Void) null);
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills one dot per entered digit. Lengths 0 to 3 set the first three dots and break out to
     * clear the fourth, while length 4 fills all four and returns. Example: length 2 fills dots 1
     * and 2 and leaves 3 and 4 empty; any other length leaves the dots unchanged.
     */
    public final void updatePinDots() {
        switch (enteredPin.length()) {
            case 1 :
                pinView1.setBackgroundResource(R.drawable.com_security_pin);
                pinView2.setBackgroundResource(R.drawable.com_security_unpin);
                pinView3.setBackgroundResource(R.drawable.com_security_unpin);
                break;
            case 2 :
                pinView1.setBackgroundResource(R.drawable.com_security_pin);
                pinView2.setBackgroundResource(R.drawable.com_security_pin);
                pinView3.setBackgroundResource(R.drawable.com_security_unpin);
                break;
            case 3 :
                pinView1.setBackgroundResource(R.drawable.com_security_pin);
                pinView2.setBackgroundResource(R.drawable.com_security_pin);
                pinView3.setBackgroundResource(R.drawable.com_security_pin);
                break;
            case 4 :
                pinView1.setBackgroundResource(R.drawable.com_security_pin);
                pinView2.setBackgroundResource(R.drawable.com_security_pin);
                pinView3.setBackgroundResource(R.drawable.com_security_pin);
                pinView4.setBackgroundResource(R.drawable.com_security_pin);
                return;
            case 0 :
                pinView1.setBackgroundResource(R.drawable.com_security_unpin);
                pinView2.setBackgroundResource(R.drawable.com_security_unpin);
                pinView3.setBackgroundResource(R.drawable.com_security_unpin);
                break;
            default:
                return;
        }
        pinView4.setBackgroundResource(R.drawable.com_security_unpin);
    }

    /**
     * Passes the salt and encrypted value stored in PREF_SECURITY to AesCrypto.decrypt; every
     * crypto exception propagates to the caller, which in clickPin lands in its catch block.
     */
    public static String getStoredPin(Context context)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SharedPreferences preferences = context.getSharedPreferences("PREF_SECURITY", MODE_PRIVATE);
        String uniqueIdSecured = preferences.getString("salt", null);                                   //$NON-NLS-1
        String savedPin = preferences.getString("password", null);                                      //$NON-NLS-1

        return AesCrypto.decrypt(uniqueIdSecured, savedPin);
    }

    /**
     * Removes the reset PIN from both stores: every key in PREF_DATARESET and every row of the
     * datareset table. Errors are shown with showError instead of thrown, and the database is
     * closed if it was opened.
     */
    public static void clearResetData(Context context){
        final SharedPreferences preferences = context.getSharedPreferences("PREF_DATARESET", MODE_PRIVATE); //$NON-NLS-1

        BaseDatabase database = null;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();

            database = ((DatabaseApplication) context.getApplicationContext()).openDatabase(context , false);
            database.deleteRows("datareset", null, null);                                                                          //$NON-NLS-1
        } catch (Exception ex) {
            app.share.AppUtils.showError(ex, context);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Same as clearResetData but for the normal PIN: clears PREF_SECURITY, which also removes
     * needFirstPin, and deletes every row of the security table.
     */
    public void clearSecurityData(){
        final SharedPreferences preferences = getSharedPreferences("PREF_SECURITY", MODE_PRIVATE); //$NON-NLS-1

        BaseDatabase database = null;
        try {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();

            database = ((DatabaseApplication) getApplicationContext()).openDatabase(this , false);
            database.deleteRows("security", null, null);                                                                          //$NON-NLS-1
        } catch (Exception ex) {
            app.share.AppUtils.showExceptionToast(ex, this);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Each call draws a new 130-bit random number written in base 32 as the salt and encrypts the
     * PIN with it; both strings go into PREF_SECURITY and, through saveSecurity, into the
     * database. getStoredPin reads the pair back, so salt and password must always be written
     * together.
     */
    public final void storePin(String inputPin) {
        final SharedPreferences preferences = getSharedPreferences("PREF_SECURITY", MODE_PRIVATE); //$NON-NLS-1

        BaseDatabase database = null;
        try {
            String saltNumber = new BigInteger(130, new SecureRandom()).toString(32);
            String encryptedString = AesCrypto.encrypt(saltNumber, inputPin);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("password", encryptedString);      //$NON-NLS-1
            editor.putString("salt", saltNumber);               //$NON-NLS-1
            editor.commit();

            database = ((DatabaseApplication) getApplicationContext()).openDatabase(this , false);
            database.saveSecurity(encryptedString, saltNumber);
        } catch (Exception ex) {
            app.share.AppUtils.showExceptionToast(ex, this);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Mirror of storePin for the reset PIN, writing to PREF_DATARESET and saveDataReset; these are
     * the values clickPin decrypts when an entered PIN does not match the normal one.
     */
    public final void storeResetPin(String inputPin) {
        final SharedPreferences preferences = getSharedPreferences("PREF_DATARESET", MODE_PRIVATE); //$NON-NLS-1

        BaseDatabase database = null;
        try {
            String saltNumber = new BigInteger(130, new SecureRandom()).toString(32);
            String encryptedString = AesCrypto.encrypt(saltNumber, inputPin);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("password", encryptedString);      //$NON-NLS-1
            editor.putString("salt", saltNumber);               //$NON-NLS-1
            editor.commit();

            database = ((DatabaseApplication) getApplicationContext()).openDatabase(this , false);
            database.saveDataReset(encryptedString, saltNumber);
        } catch (Exception ex) {
            app.share.AppUtils.showExceptionToast(ex, this);
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Only checks that an encrypted PIN string exists without decrypting it; an exception is shown
     * and treated as no PIN.
     */
    public static boolean isPinSet(Context context) {
        try {
            final SharedPreferences preferences = context.getSharedPreferences("PREF_SECURITY", MODE_PRIVATE); //$NON-NLS-1
            String savedPin = preferences.getString("password", null);                                          //$NON-NLS-1
            return !app.share.AppUtils.isNullOrEmpty(savedPin);
        } catch (Exception ex) {
            app.share.AppUtils.showError(ex, context);
            return false;
        }
    }

    @Override
    public void onBackPressed(){
        // In Authenticate mode back launches the home screen in a new task and leaves this
        // activity unfinished; every other mode finishes normally with whatever result was set.
        if(mode == PinMode.Authenticate){
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes the back key through onBackPressed and consumes it, so both paths behave the
        // same.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Writes the current time in seconds to the default preferences, the value
     * requireAuthentication compares with its time limit.
     */
    public final void saveValidationTime(){
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putLong("validateLastTime", AppUtils.getCurrentTimeSeconds()).commit();    //$NON-NLS-1
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog as soon as it is constructed, sleeps
     * delayMillis off the UI thread, then on the UI thread resets the entry and re-enables the
     * keypad.
     */
    public class PinDelayTask extends AsyncTask<Void, Void, Boolean> {
        public final int delayMillis;
        public ProgressDialog progressDialog;

        public PinDelayTask(Context context, int delayMilliSecondsValue) {
            delayMillis = delayMilliSecondsValue;
            progressDialog = ProgressDialog.show(context, context.getString(2131624309),
                    context.getString(2131624338), true, false);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException error){
                // onPostExecute ignores this result, so an interrupted sleep still restores the
                // keypad.
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // A failed confirmation discards firstPin and restarts definition; every other mode
            // keeps its mode and lengthens the next delay, e.g. 2000, 3500 then 5000 ms for three
            // wrong tries in a row.
            if (mode == PinMode.ConfirmPin){
                statusText.setText(2131624312);
                firstPin = "";                             //$NON-NLS-1
                mode = PinMode.DefinePin;
            }else if (mode == PinMode.ConfirmResetPin){
                statusText.setText(2131624312);
                firstPin = "";                             //$NON-NLS-1
                mode = PinMode.DefineResetPin;
            }else{
                timeoutMillis = timeoutMillis + 1500;
            }
            resetEntry();
            keyboardLayout.setEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current delay so onCreate can restore it from the "milliseconds" key.
        super.onSaveInstanceState(outState);
        outState.putInt("milliseconds", this.timeoutMillis);        //$NON-NLS-1
    }

}
