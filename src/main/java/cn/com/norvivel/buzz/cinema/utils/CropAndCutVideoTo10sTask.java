/*
 * Crops and trims the selected video on a background thread, showing a progress dialog until the
 * job ends and then reporting success to a listener. doInBackground reads the shared
 * CinemaResources.videoInfo, computes its height-to-width ratio and hands the source path, a fixed
 * output path, the point and the first execute argument to FfmpegUtil.CropAndCutVideoTo10s.
 */
package cn.com.norvivel.buzz.cinema.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.ProgressHelper;

public class CropAndCutVideoTo10sTask extends AsyncTask<Integer, Void, Boolean> implements CommonConst {

	private Activity activity;;
	private OnFinishListener onFinishListener;

	private Point point;

	public CropAndCutVideoTo10sTask(Activity activity, OnFinishListener onFinishListener, Point point) {
		this.activity = activity;
		this.onFinishListener = onFinishListener;
		this.point = point;
	}

	@Override
	protected void onPreExecute() {
		ProgressHelper.getInstance().show(activity, activity.getString(R.string.video_cut_ing));
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		try {
			// A video with zero size or no path skips the call, and any exception is logged, so
			// both return false instead of throwing.
			if (CinemaResources.videoInfo.getHeight() > 0 && CinemaResources.videoInfo.getWidth() > 0
					&& !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())) {
				// The float cast keeps the fraction: 1920 high by 1080 wide gives about 1.78
				// instead of the 1 that integer division would give.
				float ratio = (float) CinemaResources.videoInfo.getHeight() / CinemaResources.videoInfo.getWidth();
				// Each run writes to the same file under the app's external files directory, so a
				// new result replaces the last one.
				String outPath = activity.getExternalFilesDir(null) + "/cinemaRes/format_selected_video.mp4";
				return FfmpegUtil.CropAndCutVideoTo10s(CinemaResources.videoInfo.getPath(), outPath, point, params[0], ratio, false);
			}
		} catch (Exception e) {
			Log.e(CropAndCutVideoTo10sTask.class.getSimpleName(), "doInBackground", e);
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			// The dialog is dismissed before the listener runs, so an exception from onFinish is
			// only logged and never leaves the dialog showing.
			ProgressHelper.getInstance().cancel(activity);

			if (onFinishListener != null) {
				onFinishListener.onFinish(result);
			}
		} catch (Exception e) {
			Log.e(CropAndCutVideoTo10sTask.class.getSimpleName(), "onPostExecute", e);
		}

		super.onPostExecute(result);
	}

	public interface OnFinishListener {
		public void onFinish(boolean result);
	}
}
