/*
 * Static helpers used across the app: dialogs and toasts, network, permission and keyboard checks,
 * time formatting, the app version, and the parts of a signed server request. getPhotosUploadTime,
 * getSixRandom and getSignature give a timestamp, a nonce and a SHA-1 signature over them with the
 * app's key. The update-time helpers parse and compare strings in one fixed pattern. No state is
 * kept between calls.
 */
package cn.com.norvivel.buzz.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import cn.com.norvivel.buzz.R;

public class CommonUtils {

	/** Format of the material update times the server sends (result.TYPEn) and the app stores. */
	public static final String UPDATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/** The app's own key for the request signature. */
	private static final String SIGNATURE_TOKEN = "norvivel_buzz";

	public static void showDialogMessage(Context context, String message) {
		// Skipped for a finishing activity, whose window can no longer take a dialog.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		// The ensure button has no listener; it only closes the dialog.
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ensure, null).show();
	}

	public static void showToastMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showAlertDialog(Context context, String title, String message,
			DialogInterface.OnClickListener positiveListener) {
		// Only the positive button runs the caller's listener; cancel just closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ensure, positiveListener).setNegativeButton(R.string.cancel, null).show();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWiFiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Any other connected type, such as mobile data, gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean hasPermission(Context context, String permission) {
		// A null context gives false without calling ContextCompat.
		return context != null
				&& ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void exitKeyboard(Activity activity) {
		// Nothing happens without a focused view, since the window token comes from it.
		View view = activity == null ? null : activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static String getCurrentTime(String pattern) {
		// Uses the device locale and time zone.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	public static String getVersionName(Context context) {
		try {
			// Gives an empty string if the package manager does not know the package.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** A time string that names a saved photo, e.g. 20150312153045123. */
	public static String getPhotosNameTime() {
		// Down to milliseconds, 17 digits, so the names sort in time order.
		return getCurrentTime("yyyyMMddHHmmssSSS");
	}

	/** The request timestamp in seconds. */
	public static String getPhotosUploadTime() {
		// Whole seconds, truncated. Example: 1500999 ms gives "1500".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static int getSixRandom() {
		// nextInt(900000) gives 0..899999, so the result is always six digits, 100000..999999.
		return 100000 + new Random().nextInt(900000);
	}

	/** SHA-1 (hex) of the app's key, the timestamp and the nonce, sorted and joined. */
	public static String getSignature(String timestamp, String nonce) {
		String[] parts = { SIGNATURE_TOKEN, timestamp, nonce };
		// The three strings are sorted lexicographically before joining, so the result depends on
		// the values and not on their argument order. This is string order, not numeric: "1000"
		// sorts before "999".
		Arrays.sort(parts);
		StringBuilder sb = new StringBuilder();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest((parts[0] + parts[1] + parts[2]).getBytes("UTF-8"));
			for (byte b : digest) {
				// Two lower-case hex digits per byte, so a SHA-1 digest gives 40 characters.
				sb.append(String.format("%02x", b));
			}
		} catch (Exception e) {
			// On failure the error is logged and whatever was already appended is returned, which
			// is an empty string if hashing never ran.
			LogUtil.logEThrowable("CommonUtils", "getSignature", e);
		}
		return sb.toString();
	}

	public static boolean isMobileNO(String mobile) {
		// Accepts exactly 11 digits, beginning with 1 and with a second digit from 3 to 9. Spaces,
		// a + prefix or a country code fail.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	/**
	 * Whether update time a is strictly later than b (both in UPDATE_TIME_PATTERN). A null a is never
	 * later; a null b (nothing stored yet) is earlier than any a.
	 */
	public static boolean isFirstDateLater(String a, String b) throws ParseException {
		if (a == null || a.length() == 0) {
			return false;
		}
		// Locale.US keeps parsing independent of the device locale. A new format is made on each
		// call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(UPDATE_TIME_PATTERN, Locale.US);
		Date first = format.parse(a);
		// A parse error in a or b is thrown to the caller rather than treated as false. Equal
		// times give false.
		return b == null || b.length() == 0 || first.after(format.parse(b));
	}

	public static String timeStampToDateStr(long timeStamp, String pattern) {
		// timeStamp must be in milliseconds, as Date expects, not the seconds from
		// getPhotosUploadTime.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeStamp));
	}
}
