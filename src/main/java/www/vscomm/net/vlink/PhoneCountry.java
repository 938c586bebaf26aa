/*
 * Maps the SIM's country to its calling code through libphonenumber, falling back to the default
 * Locale's country.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneCountry {
	/**
	 * The country calling code of the SIM's country, or of the default Locale's country when
	 * there is no SIM; 0 when the country is unknown.
	 */
	public static int getLocalCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated like a SIM with no country.
		String iso = tm == null ? null : tm.getSimCountryIso();
		if (iso == null || iso.isEmpty()) {
			iso = Locale.getDefault().getCountry();
		}
		// Region codes are upper case, and Locale.US keeps the case change independent of the
		// default locale.
		return PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso.toUpperCase(Locale.US));
	}
}
