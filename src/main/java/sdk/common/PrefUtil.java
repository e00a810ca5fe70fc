/*
 * Stores the login account in the private SharedPreferences file named by Pref.APP. setAccount
 * writes the username and password. rememberAccount stores a flag and erases the saved password
 * when the flag is turned off. needRememberAccount defaults to true, so an account is remembered
 * until the user opts out.
 */
package sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
	/**
	 * Each constant names one preferences file; APP maps to "app".
	 */
	public enum Pref {
		APP("app");
		private String ns;

		private Pref(String ns) {
			this.ns = ns;
		}

		public String getNameSpace() {
			return ns;
		}
	}

	private static final SharedPreferences getPref(Context context, Pref pref) {
		return context.getSharedPreferences(pref.getNameSpace(),
				Context.MODE_PRIVATE);
	}

	public static final void setAccount(Context context, String username,
			String password) {
		SharedPreferences sp = getPref(context, Pref.APP);
		sp.edit().putString("username", username).putString("password", password)
				.commit();
	}

	public static final String getUsername(Context context) {
		// Returns an empty string, not null, when nothing is stored.
		return getPref(context, Pref.APP).getString("username", "");
	}

	public static final String getPassword(Context context) {
		return getPref(context, Pref.APP).getString("password", "");
	}

	public static final void rememberAccount(Context context, boolean value) {
		SharedPreferences sp = getPref(context, Pref.APP);
		SharedPreferences.Editor editor = sp.edit().putBoolean("need_remember_account", value);
		if (!value) {
			editor.remove("password");
		}
		editor.commit();
	}

	public static final boolean needRememberAccount(Context context) {
		return getPref(context, Pref.APP).getBoolean(
				"need_remember_account", true);
	}
}
