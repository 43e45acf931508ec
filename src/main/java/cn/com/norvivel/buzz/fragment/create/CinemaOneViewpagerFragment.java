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

public class CinemaOneViewpagerFragment extends BaseFragment {
    private static final String TAG = "CinemaOneViewpagerFragment";
    private ImageView iv_do;
    private ImageView iv_center;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Created anew in each initView call and released in onDestroyView, so each view gets its own
     * player.
     */
    private MediaPlayer mediaPlayer;
    private int videoWidth;
    private int videoHeight;
    private boolean isPlaying;

    private static final int IS_NOT_LOGIN = 1;
    private int currentPosition = 0;
    private boolean isFirstPlay = true;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView------------");
        View view = inflater.inflate(R.layout.viewpager_cinema_fragment_one, null);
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

    private void initView(View view) {
        mediaPlayer = new MediaPlayer();

        iv_center = (ImageView) view.findViewById(R.id.iv_center);
        iv_do = (ImageView) view.findViewById(R.id.imbtn_do);
        surfaceView = (SurfaceView) view.findViewById(R.id.video_surface_view);

        // 4:3 surface sized to the background image width
        videoWidth = getResources().getDrawable(R.drawable.create_cinema_bg).getIntrinsicWidth();
        // Integer arithmetic truncates: a width of 640 gives a height of 480, and 722 gives 2166 /
        // 4 = 541.
        videoHeight = (videoWidth * 3 / 4);
        // RelativeLayout params are used, so the surface's parent in this layout is expected to be
        // a RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        surfaceView.setLayoutParams(params);

        iv_center.setOnClickListener(this);
        iv_do.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.imbtn_do:
                if (PreferencesUtils.getBooleanFromSP(getActivity())) {
                    // Clears the stored cinema resources, then records template 1 as current. The
                    // same template is also passed to the selection screen as EXTRA_TEMPLATE.
                    FileUtil.clearCinemaResources(getActivity());
                    CinemaResources.setCurTemplate(getActivity(), Template.TEMPLATE1, false, null);
                    Intent i = new Intent(getActivity(), PhotosVideoSelectionActivity.class);
                    i.putExtra(PhotosVideoSelectionActivity.EXTRA_TEMPLATE, Template.TEMPLATE1);
                    startActivity(i);
                } else {
                    // Same failure exit as the camera page: result code 1 is set on the host,
                    // which is then finished.
                    Intent intent = new Intent(getActivity(), TabHostActivity.class);
                    getActivity().setResult(IS_NOT_LOGIN, intent);
                    getActivity().finish();
                }
                break;
            case R.id.iv_center:
                // copy the sample video out of raw resources on first use, then open it in an external player
                String desPath = getActivity().getExternalFilesDir(null) + "/\u5de7\u864e\u76f8\u673a/template_one.mp4";
                File videoFile = new File(desPath);
                // Only checks that the file exists; once a file is at desPath, later taps open it
                // directly without copying again.
                if (!videoFile.exists()) {
                    // This branch starts no viewer itself; the task's onPostExecute opens the file
                    // after the copy.
                    new ReadSampleVideosTask(R.raw.template_one, desPath).execute();
                } else {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(videoFile);
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies one raw resource to a file path off the UI thread, with a progress dialog shown while
     * it runs, then opens the result in an external video viewer. The raw id and destination path
     * are fixed when the task is constructed.
     */
    private class ReadSampleVideosTask extends AsyncTask<Void,Void,Void>{
        private String desPath;
        private int rawId;
        public ReadSampleVideosTask(int rawId, String desPath){
            this.rawId = rawId;
            this.desPath = desPath;
        }

        @Override
        protected void onPreExecute() {
            ProgressHelper.getInstance().show(getActivity(),null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Any failure during the copy is only logged, and onPostExecute still runs and
                // tries to open desPath.
                FileUtil.readFileOutOfRaw(getActivity(), rawId, desPath);
            }catch(Exception e){
                Log.e(TAG,"Exception when ReadSampleVideosTask doInBackground()",e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try{
                ProgressHelper.getInstance().cancel(getActivity());
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(desPath));
                intent.setDataAndType(uri, "video/*");
                startActivity(intent);
            }catch(Exception e){
                Log.e(TAG,"Exception when onPostExecute()",e);
            }
        }
    }

    /**
     * Asks the server for the login status and branches on the result as the camera page does. On
     * success it sets up template 1 before opening the selection screen.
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
                    Log.e(TAG,"getLoginStatus",e);
                }

                // json stays null if doGet throws or returns nothing, so both cases give 1.
                return json != null ? 0 : 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The outer try wraps the whole UI-thread step, so any exception there, including
                // one from the dialog or from starting an activity, is logged and not thrown.
                try {
                    ProgressHelper.getInstance().cancel(getActivity());
                    switch (result) {
                        case 0:
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // A "code" field equal to "J000000" clears the old resources and
                                // sets template 1, in the same order as onClick. Any other code
                                // sets result code 1 on the host and finishes it.
                                if (jsonObject.getString("code").equals("J000000")) {
                                    FileUtil.clearCinemaResources(getActivity());
                                    CinemaResources.setCurTemplate(getActivity(), Template.TEMPLATE1, false, null);
                                    Intent i = new Intent(getActivity(), PhotosVideoSelectionActivity.class);
                                    startActivity(i);
                                } else { // not logged in: return to the tab host
                                    Intent intent = new Intent(getActivity(), TabHostActivity.class);
                                    getActivity().setResult(IS_NOT_LOGIN, intent);
                                    getActivity().finish();
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            break;
                        case 1:
                            // Result 1 covers both a missing body and an exception, and shows the
                            // network_fail message in a dialog.
                            CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
                            break;
                    }
                }catch(Exception ex){
                    Log.e(TAG,"getLoginStatus",ex);
                }
            }
        }.execute();
    }
}
