package app.dialogs.phone;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * The calling code (digits, no "+") of the country the phone is in: the network's, else the SIM's,
 * else the locale's; "" when none is known.
 */
public class CountryCodeProvider {
	public String getCountryCode(Context context) {
		String region = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			region = tm.getNetworkCountryIso();
			if (region == null || region.isEmpty())
				region = tm.getSimCountryIso();
		}
		if (region == null || region.isEmpty())
			region = Locale.getDefault().getCountry();
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.ROOT));
		return code == 0 ? "" : String.valueOf(code);
	}
}
