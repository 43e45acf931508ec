package cn.com.norvivel.buzz.https;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads a saved photo and its thumbnail with its title, tag, tag date and "share to PC" flag, as
 * a multipart POST with the login cookie. On success the local record (found by its name) is
 * marked uploaded with the server's id and addresses, and the listener gets them.
 */
public class HttpUploadFile extends AsyncTask<Void, Void, JSONObject> {
    private static final String TAG = "HttpUploadFile";
    private static final String UPLOAD_URL = "https://api.example/v1/photo/upload";

    private final Activity activity;
    private final String photoPath;
    private final String thumbnailPath;
    private final String name;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private OnUploadListener listener;

    public interface OnUploadListener {
        void onSuccess(String title, String photoUrl, String thumbnailUrl, String photoId);

        void onFailed();
    }

    public HttpUploadFile(Activity activity, String photoPath, String thumbnailPath, String name, String title,
                          String tag, String tagDate, String shareToPc) {
        this.activity = activity;
        this.photoPath = photoPath;
        this.thumbnailPath = thumbnailPath;
        this.name = name;
        fields.put("name", name);
        fields.put("title", title);
        fields.put("tag", tag == null ? "" : tag);
        fields.put("tagDate", tagDate == null ? "" : tagDate);
        fields.put("shareToPc", shareToPc);
    }

    public void setOnUploadListener(OnUploadListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            String boundary = UUID.randomUUID().toString();
            conn = (HttpURLConnection) new URL(CookieHttpUtils.resolve(UPLOAD_URL)).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            BasicClientCookie cookie = PreferencesUtils.getCookie(activity).get(0);
            if (cookie.getValue() != null) {
                conn.setRequestProperty("Cookie", cookie.getName() + "=" + cookie.getValue());
            }
            OutputStream out = conn.getOutputStream();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
            }
            writeFile(out, boundary, "photo", photoPath);
            writeFile(out, boundary, "thumbnail", thumbnailPath);
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject json = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
            if (!"J000000".equals(json.getString("code"))) {
                return null;
            }
            JSONObject result = json.getJSONObject("result");
            PhotosDB.getInstance(activity).UpdatePhotosInfo(result.getString("id"), result.getString("title"),
                    result.getString("photo"), result.getString("thumbnail"), name);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "upload " + photoPath, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void writeFile(OutputStream out, String boundary, String field, String path) throws Exception {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
                + new File(path).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(readAll(new FileInputStream(path)));
        out.write("\r\n".getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        if (listener == null) {
            return;
        }
        if (result == null) {
            CommonUtils.showToastMessage(activity, activity.getString(R.string.photo_upload_fail));
            listener.onFailed();
        } else {
            listener.onSuccess(result.optString("title"), result.optString("photo"), result.optString("thumbnail"),
                    result.optString("id"));
        }
    }
}
