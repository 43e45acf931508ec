/*
 * Thin wrappers over android.util.Log that skip the call when the message is null; the throwable
 * variant logs when either the message or the throwable is present.
 */
package cn.com.norvivel.buzz.utils;

import android.util.Log;

public class LogUtil {

	public static void logD(String tag, String message) {
		if (message != null) {
			Log.d(tag, message);
		}
	}

	public static void logE(String tag, String message) {
		if (message != null) {
			Log.e(tag, message);
		}
	}

	public static void logEThrowable(String tag, String message, Throwable tr) {
		// A null message is still passed through when only tr is set.
		if (message != null || tr != null) {
			Log.e(tag, message, tr);
		}
	}

	public static void logV(String tag, String message) {
		if (message != null) {
			Log.v(tag, message);
		}
	}

	public static void logW(String tag, String message) {
		if (message != null) {
			Log.w(tag, message);
		}
	}

	public static void logI(String tag, String message) {
		if (message != null) {
			Log.i(tag, message);
		}
	}
}
