/*
 * Lets the user pick the soundtrack for a microfilm from two lists: built-in Music entries on top
 * and recorded voice files below. The current choice is the adapter, position and path set
 * together by selectMusic, which also refreshes both lists and enables the finish button. onCreate
 * builds the views, preselects whatever CinemaResources.musicInfo already points to, then appends
 * and selects any recording passed in the intent. Finishing writes the chosen path into
 * CinemaResources.musicInfo, first copying a built-in track's files out of raw resources when they
 * are missing. Every exit returns to MicrofilmMakingActivity.
 */
package cn.com.norvivel.buzz.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.MusicSelectBottomListAdapter;
import cn.com.norvivel.buzz.adapter.MusicSelectTopListAdapter;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingActivity;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.Music;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicSelectActivity extends Activity implements View.OnClickListener, CommonConst {
    public static final String EXTRA_RECORD_MUSIC_PATH = "record_music_path";
    private static final String TAG = "MusicSelectActivity";

    private RelativeLayout titleBack, titleComplete;

    private ListView topListView;
    private ListView bottomListView;
    private TextView finishTv;
    /**
     * Index into whichever list curAdapter belongs to; it only has meaning together with
     * curAdapter.
     */
    private int curPosition;
    private String musicPath;
    /**
     * The identity of this reference tells which list holds the selection; finishing compares it
     * against musicSelectTopListAdapter.
     */
    private BaseAdapter curAdapter;
    private MusicSelectTopListAdapter musicSelectTopListAdapter;
    private MusicSelectBottomListAdapter musicSelectBottomListAdapter;
    private List<String> recordMusicPaths;
    /**
     * The raw-resource copy task in flight, kept so that a later finish tap can cancel it first.
     */
    private CinemaResources.ReadResFromRaw readTemplateResFromRaw;

    public BaseAdapter getCurAdapter() {
        return curAdapter;
    }

    public int getCurSelectedPosition() {
        return curPosition;
    }

    public String getCurMusicPath() {
        return musicPath;
    }

    /**
     * 选择了系统提供的配置（背景音乐+配音），或者选择录制的（仅包含录制的配音）
     */
    public void selectMusic(BaseAdapter adapter, int selectedPostion, String curMusicPath) {
        this.curAdapter = adapter;
        this.musicPath = curMusicPath;
        this.curPosition = selectedPostion;
        musicSelectTopListAdapter.notifyDataSetChanged();
        musicSelectBottomListAdapter.notifyDataSetChanged();
        setFinishTvClickable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_select);
        initView();
        initdata();
        // Order matters. initdata uses the views from initView, and getIntentData appends to the
        // list that initdata creates, so a recording supplied in the intent overrides any
        // preselection.
        getIntentData();
    }

    private void initdata() {
        recordMusicPaths = new ArrayList<>();
        musicSelectTopListAdapter = new MusicSelectTopListAdapter(this);
        musicSelectBottomListAdapter = new MusicSelectBottomListAdapter(this, recordMusicPaths);
        topListView.setAdapter(musicSelectTopListAdapter);
        bottomListView.setAdapter(musicSelectBottomListAdapter);

        readRecordMusicsFromDB();

        // Takes the file name after the last slash of the current music path; a path with no slash
        // yields the whole path.
        String fileName = CinemaResources.musicInfo.getPath()
                .substring(CinemaResources.musicInfo.getPath().lastIndexOf("/") + 1);
        for (Music music : Music.values()) {
            // Built-in tracks are recognised by name: an entry ABC matches a file named abc.mp4,
            // whatever folder holds it.
            if ((music.name().toLowerCase() + ".mp4").equals(fileName)) {
                selectMusic(musicSelectTopListAdapter, music.ordinal(), CinemaResources.musicInfo.getPath());
                // Scrolls so the chosen row sits about three rows down, clamped at the top:
                // position 5 scrolls to 2, and position 1 scrolls to 0.
                topListView.setSelection((curPosition - 3) < 0 ? 0 : (curPosition - 3));
                setFinishTvClickable(false);// 默认选中当前使用的背景音乐，但是该按钮不可点击
                return;
            }
        }

        // Reached only when no built-in track matched. The loop does not stop at a match, so a
        // path that appears twice selects its last occurrence. If nothing matches, no selection is
        // made and the finish button keeps its state from the layout.
        for (int i = 0; i < recordMusicPaths.size(); i++) {// 在本地已录制的语音列表中查找
            if (!TextUtils.isEmpty(CinemaResources.musicInfo.getPath())
                    && CinemaResources.musicInfo.getPath().equals(recordMusicPaths.get(i))) {
                selectMusic(musicSelectBottomListAdapter, i, CinemaResources.musicInfo.getPath());
                bottomListView.setSelection((curPosition - 1) < 0 ? 0 : (curPosition - 1));
            }
        }
    }

    private void readRecordMusicsFromDB() {
        // When the user has chosen a video, the list shows recordings stored under the 45-second
        // folder; otherwise it shows only those under the 37-second folder.
        boolean isUserSelectVideo = CinemaResources.videoInfo != null
                && !TextUtils.isEmpty(CinemaResources.videoInfo.getPath());

        String userId = PreferencesUtils.getUserID(this);
        List<String> tmpList = MicroFilmDatabaseManager.getInstance(this).getRecordMusicInfos(userId);

        for (String musicPath : tmpList) {
            if ((!isUserSelectVideo && musicPath.contains("/record_musics_37s/"))
                    || (isUserSelectVideo && musicPath.contains("/record_musics_45s/"))) {
                recordMusicPaths.add(musicPath);
            }
        }

        musicSelectBottomListAdapter.notifyDataSetChanged();
    }

    private void initView() {
        titleBack = (RelativeLayout) findViewById(R.id.title_left_layout);
        titleComplete = (RelativeLayout) findViewById(R.id.title_right_layout);
        topListView = (ListView) findViewById(R.id.list);
        bottomListView = (ListView) findViewById(R.id.list_record);
        finishTv = (TextView) findViewById(R.id.title_right_tv);

        titleBack.setOnClickListener(this);
        titleComplete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_layout:
                onBackPressed();
                break;
            case R.id.title_right_layout:
                // A selected path that no longer exists on disk falls back to the default music.
                if (!TextUtils.isEmpty(musicPath) && new File(musicPath).exists()) {
                    CinemaResources.musicInfo.setPath(musicPath);
                } else {
                    CinemaResources.selectDefaultMusic(this);
                }
                // Only a built-in track may need its files copied out of raw resources; a
                // recording selection returns at once.
                if (curAdapter == musicSelectTopListAdapter) {
                    Music music = musicSelectTopListAdapter.getItem(curPosition);
                    if (!CinemaResources.isMusicExists(this, music.name().toLowerCase() + ".mp4")) {
                        // music not exists, copy it from raw
                        if (readTemplateResFromRaw != null) {
                            // A copy started by an earlier tap is cancelled, together with any
                            // running ffmpeg work, before a new one replaces it.
                            readTemplateResFromRaw.cancel(true);
                            FfmpegUtil.stop();
                            readTemplateResFromRaw = null;
                        }
                        // Pairs of raw resource id and destination file. The 45 s and 37 s
                        // versions are always included, and the background-only versions of both
                        // are added when the track supports recorded voice, giving two or four
                        // copies.
                        List<Pair<Integer, String>> params = new ArrayList<>();
                        Music curMusic = musicSelectTopListAdapter.getItem(curPosition);// 选择了哪首音乐
                        params.add(
                                new Pair<>(curMusic.getRawId45sWithAsides(),
                                        getExternalFilesDir(null) + "/template_musics_45s/"
                                                + curMusic.name().toLowerCase() + ".mp4"));
                        params.add(
                                new Pair<>(curMusic.getRawId37sWithAsides(),
                                        getExternalFilesDir(null) + "/template_musics_37s/"
                                                + curMusic.name().toLowerCase() + ".mp4"));
                        if (curMusic.canRecordVoice()) {
                            params.add(
                                    new Pair<>(curMusic.getRawId45sWithoutAsides(),
                                            getExternalFilesDir(null) + "/template_musics_45s_bg/"
                                                    + curMusic.name().toLowerCase() + ".mp4"));
                            params.add(
                                    new Pair<>(curMusic.getRawId37sWithoutAsides(),
                                            getExternalFilesDir(null) + "/template_musics_37s_bg/"
                                                    + curMusic.name().toLowerCase() + ".mp4"));
                        }
                        readTemplateResFromRaw = new CinemaResources.ReadResFromRaw(this, params, true, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // After the copy dialog is dismissed, the path is set again from
                                // this activity's current selection before returning.
                                CinemaResources.musicInfo.setPath(MusicSelectActivity.this.musicPath);
                                onBackPressed();
                            }
                        });
                        readTemplateResFromRaw.execute();
                    } else {
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
                break;
        }
    }

    /**
     * Toggles whether the whole finish area can be clicked, and greys its text when disabled.
     */
    public void setFinishTvClickable(boolean isClickable) {
        titleComplete.setClickable(isClickable);
        if (isClickable)
            finishTv.setTextColor(getResources().getColor(R.color.common_title_name_color));
        else
            finishTv.setTextColor(getResources().getColor(R.color.light_gray));
    }

    private void getIntentData() {
        String customMusicPath = getIntent().getStringExtra(EXTRA_RECORD_MUSIC_PATH);
        if (!TextUtils.isEmpty(customMusicPath)) {
            recordMusicPaths.add(customMusicPath);
            // The new recording is the last row of the bottom list, so it is selected at index
            // size-1.
            selectMusic(musicSelectBottomListAdapter, recordMusicPaths.size() - 1, customMusicPath);
            // Saved to the database on a plain background thread; selectMusic has just set
            // musicPath to this same path.
            new Thread() {
                @Override
                public void run() {
                    String userId = PreferencesUtils.getUserID(MusicSelectActivity.this);
                    MicroFilmDatabaseManager.getInstance(MusicSelectActivity.this).saveRecordMusic(userId,
                            musicPath);
                }
            }.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Always returns by starting MicrofilmMakingActivity afresh with a slide animation, rather
        // than falling back to whatever activity lies below.
        finish();
        startActivity(new Intent(this, MicrofilmMakingActivity.class));
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private class MusicCutTo37sTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            ProgressHelper.getInstance().show(MusicSelectActivity.this, null);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... srcAudioPaths) {
            try {
                // Writes to a fixed temp file, so each run overwrites the previous cut.
                String newAudioPath = getExternalFilesDir(null) + "/cinemaRes/temp_37s_music.mp4";
                // Cuts the source to 37 seconds; the exception handler turns any failure into
                // false.
                return FfmpegUtil.CutAudioWithFadingout(srcAudioPaths[0], newAudioPath, 37, 2);
            } catch (Exception e) {
                Log.e(TAG, "Exception when excute MusicCutTo37sTask", e);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ProgressHelper.getInstance().cancel(MusicSelectActivity.this);
            // On success the music points at the cut file; in either case the activity then
            // returns.
            if (success) {
                CinemaResources.musicInfo.setPath(getExternalFilesDir(null) + "/cinemaRes/temp_37s_music.mp4");
            } else {
                Toast.makeText(MusicSelectActivity.this, R.string.music_cut_failed, Toast.LENGTH_SHORT).show();
            }
            onBackPressed();
            super.onPostExecute(success);
        }
    }
}
