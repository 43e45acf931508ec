/*
 * Shows the second cinema template page with two actions. The start button checks a boolean read
 * from preferences. When it is true, the button clears earlier cinema resources, records template
 * two and opens the photo/video selection screen. Otherwise it finishes the host activity with
 * result code 1 and an intent naming the tab host. Tapping the center image plays a sample video
 * in the system's viewer, first copying it out of a raw resource on a background task when no copy
 * exists yet. A separate method asks a server for login status in the background and branches the
 * same way on its reply.
 */
package cn.com.norvivel.buzz.fragment.create;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.cinema.activity.PhotosVideoSelectionActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CinemaTwoViewpagerFragment extends BaseFragment {
    private final static String TAG = "CinemaTwoViewpagerFragment";
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private ImageView iv_center, iv_do;
    private SurfaceHolder surfaceHolder;
    private boolean isPlaying;
    private int videoWidth;
    private int videoHeight;
    private int currentPosition = 0;
    private boolean isFirstPlay = true;
    /**
     * Result code handed back through setResult whenever the login check fails, both in onClick
     * and in getLoginStatus.
     */
    private final static int IS_NOT_LOGIN = 1;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView------------");
        // Inflating with a null parent means the root's layout parameters from XML are not
        // applied, which is what the suppressed lint warning is about.
        View view = inflater.inflate(R.layout.viewpager_cinema_fragment_two, null);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated------------");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player made with this view goes with it.
        mediaPlayer.release();
    }

    /**
     * Creates the player together with the view, so it exists exactly while a view does and
     * matches the release in onDestroyView; both image views send their clicks to this fragment's
     * onClick.
     */
    private void initView(View view) {
        mediaPlayer = new MediaPlayer();
        iv_center = (ImageView) view.findViewById(R.id.iv_center);
        iv_do = (ImageView) view.findViewById(R.id.imbtn_do);
        iv_center.setOnClickListener(this);
        iv_do.setOnClickListener(this);
        surfaceView = (SurfaceView) view.findViewById(R.id.video_surface_view);
        videoWidth = getResources().getDrawable(R.drawable.create_cinema_bg)
                .getIntrinsicWidth();
        // Height is three quarters of the drawable's intrinsic width in integer math, e.g. a
        // 640-pixel-wide drawable gives 480 and a 641-pixel one also gives 480.
        videoHeight = videoWidth * 3 / 4;
        new RelativeLayout.LayoutParams(videoWidth, videoHeight);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.imbtn_do:
                // Only the stored preference decides here; no network request is made on this
                // path.
                if (PreferencesUtils.getBooleanFromSP(getActivity())) {
                    // Earlier resources are cleared before template two is recorded, and the
                    // template is also sent as an extra so the selection screen receives it both
                    // ways.
                    FileUtil.clearCinemaResources(getActivity());
                    CinemaResources.setCurTemplate(getActivity(), Template.TEMPLATE2, false, null);
                    Intent i = new Intent(getActivity(), PhotosVideoSelectionActivity.class);
                    i.putExtra(PhotosVideoSelectionActivity.EXTRA_TEMPLATE, Template.TEMPLATE2);
                    startActivity(i);
                } else {
                    // Passes result code 1 and an intent naming TabHostActivity to whatever
                    // started the host activity, then closes that activity.
                    Intent intent = new Intent(getActivity(), TabHostActivity.class);
                    getActivity().setResult(IS_NOT_LOGIN, intent);
                    getActivity().finish();
                }
                break;
            case R.id.iv_center:
                // The sample lives in a fixed subfolder of the app-specific external files
                // directory.
                String desPath = getActivity().getExternalFilesDir(null)
                        + "/巧虎相机/template_two.mp4";
                // The raw resource is copied only when the file is missing, so every later tap
                // reuses the stored copy and skips the background task.
                if (!new File(desPath).exists()) {
                    ReadSampleVideosTask sampleVideosTask = new ReadSampleVideosTask(
                            R.raw.template_two, desPath);
                    sampleVideosTask.execute();
                } else {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW);
                    intent.setDataAndType(
                            Uri.fromFile(new File(
                                    desPath)),
                            "video/*");
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Runs the login-status request off the main thread while a progress dialog shows, then acts
     * on the reply on the main thread.
     */
    private void getLoginStatus() {
        new AsyncTask<Void, Void, Integer>() {
            private String json;

            @Override
            protected void onPreExecute() {
                ProgressHelper.getInstance().show(getActivity(), getString(R.string.myspace_loading_dote));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    CookieHttpUtils httpUtils = new CookieHttpUtils();
                    json = httpUtils.doGet("https://api.example/v1/user/login/status", null, "utf-8", getActivity());
                    System.out.println("json" + json);
                } catch (Exception e) {
                    Log.e(TAG, "getLoginStatus", e);
                }
                // Result 0 means a response body arrived; 1 means none did, either because doGet
                // threw or because it returned null.
                return json != null ? 0 : 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    ProgressHelper.getInstance().cancel(getActivity());
                    switch (result) {
                        case 0:
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // Only the code J000000 counts as logged in. Any other code takes
                                // the same finish-with-result-1 path as onClick, and unlike
                                // onClick no template extra is put on the intent.
                                if (jsonObject.getString("code").equals("J000000")) {
                                    FileUtil.clearCinemaResources(getActivity());
                                    CinemaResources.setCurTemplate(getActivity(), Template.TEMPLATE2, false, null);
                                    Intent i = new Intent(getActivity(), PhotosVideoSelectionActivity.class);
                                    startActivity(i);
                                } else {
                                    Intent intent = new Intent(getActivity(), TabHostActivity.class);
                                    getActivity().setResult(IS_NOT_LOGIN, intent);
                                    getActivity().finish();
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            break;
                        case 1:
                            // With no reply at all, a network failure message is shown instead.
                            CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getLoginStatus", e);
                }
            }
        }.execute();
    }

    /**
     * Copies a raw resource to desPath on a background thread, then opens the copy in a video
     * viewer. A progress dialog covers the copy.
     */
    private class ReadSampleVideosTask extends AsyncTask<Void, Void, Void> {
        private int rawId;
        private String desPath;

        public ReadSampleVideosTask(int rawId, String desPath) {
            this.rawId = rawId;
            this.desPath = desPath;
        }

        @Override
        protected void onPreExecute() {
            ProgressHelper.getInstance().show(getActivity(), null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A failed copy is only logged, and onPostExecute still tries to open desPath
                // afterwards.
                FileUtil.readFileOutOfRaw(getActivity(), rawId, desPath);
            } catch (Exception e) {
                Log.e(TAG, "Exception when ReadSampleVideosTask doInBackground()", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The dialog is cancelled before the viewer starts, so it does not stay up behind
                // the player.
                ProgressHelper.getInstance().cancel(getActivity());
                Intent intent = new Intent(
                        Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.fromFile(new File(
                                desPath)),
                        "video/*");
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Exception when onPostExecute()", e);
            }
        }
    }
}
