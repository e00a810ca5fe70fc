/*
 * Wraps android.util.Log. d writes only after setDebuggable(true), e always writes along with the
 * throwable's stack, and trace(true) prefixes both with the calling class, method, file and line.
 */
package sdk.common;

import android.util.Log;

public class LogUtil {
	private static boolean debuggable = false;
	private static boolean trace = false;

	private LogUtil() {}

	public static void setDebuggable(boolean value) {
		debuggable = value;
	}

	public static void trace(boolean value) {
		trace = value;
	}

	public static void d(String tag, String msg) {
		if (debuggable) {
			Log.d(tag, where(msg));
		}
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, where(String.valueOf(e)), e);
	}

	// names the line that called d or e
	private static String where(String msg) {
		if (!trace) {
			return msg;
		}
		// Index 0 is where, index 1 is d or e, and index 2 is their caller; calling where from any
		// other depth would name the wrong frame.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		return caller.getClassName() + "." + caller.getMethodName() + "("
				+ caller.getFileName() + ":" + caller.getLineNumber() + ") " + msg;
	}
}
