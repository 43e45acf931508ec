/*
 * The constructor fixes the form fields, and doInBackground builds the two file parts and sends
 * them through CookieHttpUtils.doUpload. It then parses the JSON answer and writes the server's
 * record into PhotosDB. onPostExecute runs on the UI thread and turns the result, or null, into
 * the listener call. The listener only needs to be set before the task finishes.
 */
package cn.com.norvivel.buzz.https;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.utils.CommonUtils;

import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads a saved photo and its thumbnail with its title, tag, tag date and "share to PC" flag, as
 * a multipart POST with the login cookie (CookieHttpUtils). On success the local record (found by its name) is
 * marked uploaded with the server's id and addresses, and the listener gets them.
 */
public class HttpUploadFile extends AsyncTask<Void, Void, JSONObject> {
    private static final String TAG = "HttpUploadFile";
    private static final String UPLOAD_URL = "https://api.example/v1/photo/upload";

    private final Activity activity;
    private final String photoPath;
    private final String thumbnailPath;
    private final String name;
    /**
     * A LinkedHashMap keeps the parts in insertion order: name, title, tag, tagDate, shareToPc.
     */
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
        // A null tag or tagDate is sent as empty here; a null title or shareToPc is also sent
        // empty, by doUpload itself.
        fields.put("tag", tag == null ? "" : tag);
        fields.put("tagDate", tagDate == null ? "" : tagDate);
        fields.put("shareToPc", shareToPc);
    }

    public void setOnUploadListener(OnUploadListener listener) {
        this.listener = listener;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        Map<String, File> files = new LinkedHashMap<String, File>();
        // The photo part goes before the thumbnail part; the field names are the ones the server
        // reads.
        files.put("photo", new File(photoPath));
        files.put("thumbnail", new File(thumbnailPath));
        String body = new CookieHttpUtils().doUpload(UPLOAD_URL, fields, files, activity);
        try {
            // A failed request gives a null body. That, a different code or a missing key all end
            // in null through the check below or the catch.
            JSONObject json = new JSONObject(body);
            if (!"J000000".equals(json.getString("code"))) {
                return null;
            }
            JSONObject result = json.getJSONObject("result");
            // The local row is found by the name given to the constructor, not by the server's id.
            PhotosDB.getInstance(activity).UpdatePhotosInfo(result.getString("id"), result.getString("title"),
                    result.getString("photo"), result.getString("thumbnail"), name);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "upload " + photoPath, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Without a listener nothing is shown, not even the failure toast.
        if (listener == null) {
            return;
        }
        if (result == null) {
            CommonUtils.showToastMessage(activity, activity.getString(R.string.photo_upload_fail));
            listener.onFailed();
        } else {
            // optString gives "" for a missing key, though doInBackground has already required all
            // four.
            listener.onSuccess(result.optString("title"), result.optString("photo"), result.optString("thumbnail"),
                    result.optString("id"));
        }
    }
}
