/*
 * Derives a device id string from Settings.Secure.ANDROID_ID, so the same ANDROID_ID always yields
 * the same id.
 */
package sdk.common;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class DeviceUidGenerator {

	private DeviceUidGenerator() {}

	// upper-case hex MD5 of the device's ANDROID_ID
	public static String generate(Context context) throws Exception {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Masking with 0xFF stops negative bytes from sign-extending, and %02X pads to two
			// digits, so the 16-byte digest always becomes 32 upper-case hex characters; a byte of
			// 0x0A becomes "0A".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
