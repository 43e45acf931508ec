package cn.com.norvivel.buzz.https;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.widgets.MicrofilmShareDialog;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;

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
		HttpURLConnection conn = null;
		try {
			String boundary = UUID.randomUUID().toString();
			conn = (HttpURLConnection) new URL(CookieHttpUtils.resolve(URL_UPLOAD)).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setChunkedStreamingMode(64 * 1024);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			List<BasicClientCookie> cookies = PreferencesUtils.getCookie(activity);
			if (cookies.get(0).getValue() != null) {
				conn.setRequestProperty("Cookie", cookies.get(0).getName() + "=" + cookies.get(0).getValue());
			}
			OutputStream out = conn.getOutputStream();
			writeField(out, boundary, "title", microFilm.getTitle());
			writeField(out, boundary, "description", microFilm.getDescription());
			writeFile(out, boundary, "video", microFilm.getVideoUri());
			writeFile(out, boundary, "cover", microFilm.getCoverUri());
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			JSONObject json = new JSONObject(read(conn.getInputStream()));
			if (!"J000000".equals(json.getString("code"))) {
				return false;
			}
			microFilm.setVideoId(json.getJSONObject("result").getInt("id"));
			microFilm.setUploadTime(System.currentTimeMillis());
			MicroFilmDatabaseManager.getInstance(activity).updateMicrofilmInfo(microFilm);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "upload " + microFilm, e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		ProgressHelper.getInstance().cancel(activity);
		if (success) {
			CommonUtils.showToastMessage(activity, activity.getString(R.string.cinema_upload_success));
			new MicrofilmShareDialog(activity, "" + microFilm.getVideoId(), microFilm.getTitle(), microFilm.getDescription(),
					microFilm.getCoverUri()).show();
		} else {
			CommonUtils.showToastMessage(activity, activity.getString(R.string.cinema_upload_failed));
		}
		if (listener != null) {
			listener.onUploadFinish(microFilm, success);
		}
	}

	private static void writeField(OutputStream out, String boundary, String name, String value) throws Exception {
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + (value == null ? "" : value) + "\r\n")
				.getBytes("UTF-8"));
	}

	private static void writeFile(OutputStream out, String boundary, String name, String uri) throws Exception {
		File file = new File(uri.substring(uri.indexOf("//") + 2));
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		InputStream in = new FileInputStream(file);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		out.write("\r\n".getBytes("UTF-8"));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	public interface OnUploadFinishListener {
		void onUploadFinish(MicroFilm microFilm, boolean success);
	}
}
