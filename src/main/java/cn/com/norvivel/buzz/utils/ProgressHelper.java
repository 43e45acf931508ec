package cn.com.norvivel.buzz.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The app's one modal progress dialog.
 */
public class ProgressHelper {

	private static ProgressHelper instance;
	private ProgressDialog dialog;

	public static synchronized ProgressHelper getInstance() {
		if (instance == null) {
			instance = new ProgressHelper();
		}
		return instance;
	}

	public void show(Activity activity, String message) {
		show(activity, message, null);
	}

	/** Replaces a dialog still showing; the listener runs when this one is dismissed. */
	public void show(Activity activity, String message, DialogInterface.OnDismissListener onDismissListener) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (dialog != null) {
			dialog.setOnDismissListener(null);
			cancel(activity);
		}
		dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setOnDismissListener(onDismissListener);
		dialog.show();
	}

	public void cancel(Activity activity) {
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// its activity's window is already gone
			}
			dialog = null;
		}
	}
}
