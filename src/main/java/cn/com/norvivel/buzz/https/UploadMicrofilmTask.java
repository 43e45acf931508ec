/*
 * onPreExecute shows a progress dialog, and doInBackground uploads the title, description, video
 * and cover. On success it stores the server's id and the upload time in the database.
 * onPostExecute then closes the dialog and shows a toast. It opens the share dialog only on
 * success, and it always reports to the listener, success or not.
 */
package cn.com.norvivel.buzz.https;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.widgets.MicrofilmShareDialog;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 上传微电影（视频、封面、描述）到服务器，取得服务器的VideoId，更新本地数据库并弹出分享框
 */
public class UploadMicrofilmTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "UploadMicrofilmTask";
	private static final String URL_UPLOAD = "https://api.example/v1/movie/upload";

	private Activity activity;
	private MicroFilm microFilm;
	private OnUploadFinishListener listener;

	public UploadMicrofilmTask(Activity activity, MicroFilm microFilm, OnUploadFinishListener listener) {
		this.activity = activity;
		this.microFilm = microFilm;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		ProgressHelper.getInstance().show(activity, activity.getString(R.string.myspace_loading_dote));
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Title and description go before the files, and the server reads the parts by these
		// names.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("title", microFilm.getTitle());
		fields.put("description", microFilm.getDescription());
		Map<String, File> files = new LinkedHashMap<String, File>();
		files.put("video", file(microFilm.getVideoUri()));
		files.put("cover", file(microFilm.getCoverUri()));
		String body = new CookieHttpUtils().doUpload(URL_UPLOAD, fields, files, activity);
		try {
			JSONObject json = new JSONObject(body);
			if (!"J000000".equals(json.getString("code"))) {
				return false;
			}
			// The id must be an integer; a missing or non-numeric id throws and the upload counts
			// as failed.
			microFilm.setVideoId(json.getJSONObject("result").getInt("id"));
			// The upload time is the device clock at the moment the answer is parsed.
			microFilm.setUploadTime(System.currentTimeMillis());
			MicroFilmDatabaseManager.getInstance(activity).updateMicrofilmInfo(microFilm);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "upload " + microFilm, e);
			return false;
		}
	}

	private static File file(String uri) {
		return new File(uri.substring(uri.indexOf("//") + 2));
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// Cancelled before any other UI so the progress dialog goes away on both outcomes.
		ProgressHelper.getInstance().cancel(activity);
		if (success) {
			CommonUtils.showToastMessage(activity, activity.getString(R.string.cinema_upload_success));
			// The share dialog receives the new server id as text, along with the film's own
			// title, description and cover URI.
			new MicrofilmShareDialog(activity, "" + microFilm.getVideoId(), microFilm.getTitle(), microFilm.getDescription(),
					microFilm.getCoverUri()).show();
		} else {
			CommonUtils.showToastMessage(activity, activity.getString(R.string.cinema_upload_failed));
		}
		// Runs after the toast and dialog, with the same success flag.
		if (listener != null) {
			listener.onUploadFinish(microFilm, success);
		}
	}

	public interface OnUploadFinishListener {
		void onUploadFinish(MicroFilm microFilm, boolean success);
	}
}
