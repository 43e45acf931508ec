/*
 * Plays a template-based microfilm preview through a Unity player with background music, and
 * builds the final video in the background while the preview plays. play() starts playback and
 * VideoGenerateTask1, which runs only when the user picked a video. The Unity recording callback
 * then starts VideoGenerateTask2, which joins the recording with an ending clip and the music.
 * SaveAndShareTask writes the result to DCIM, stores a database record and opens the share screen.
 * The shared taskStatus field orders the two generation tasks and decides when sharing may begin,
 * and onResume/onPause start and stop the whole cycle.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.BuzzApplication;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.MusicSelectActivity;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.utils.CustomUnityPlayer;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.cinema.utils.Mp4ParserUtil;
import cn.com.norvivel.buzz.cinema.utils.PixelUtil;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.utils.ViewInjector;
import cn.com.norvivel.movie.AndroidInterface.Interface_Unity_and_Android;
import cn.com.norvivel.movie.ScreenRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * @Description 微电影生成完成界面
 */
public class MicrofilmMakingActivity extends Activity implements OnClickListener, CommonConst, Interface_Unity_and_Android {

    private static String TAG = "MicrofilmMakingActivity";

    private RelativeLayout backLayout;
    private LinearLayout templatesLayout;
    private Button addMusicBtn;
    private Button addTextBtn;
    private RelativeLayout saveShareLayout;
    private RelativeLayout unity_player;
    private RelativeLayout filletLayout;//设置圆角

    private Button playBtn;

    private CustomUnityPlayer mUnityPlayer;
    private MediaPlayer audioPlayer;

    /**
     * Set true only by onRecordFinish when the user did not stop playback, and reset to false by
     * play(); switchStatusOfSaveAndShareLayout uses it to decide whether the share button can be
     * clicked.
     */
    private boolean isRecordFinished = false;

    private TextView saveShareTv;

    /**
     * Each of these three fields holds at most one task, because every start method cancels and
     * clears the previous instance before it creates a new one.
     */
    private VideoGenerateTask1 videoGenerateTask1;//单线程执行
    private VideoGenerateTask2 videoGenerateTask2;//单线程执行
    private SaveAndShareTask saveAndShareTask;//单线程执行

    /**
     * Written by both generation tasks and by VideoGenerateTask2.onPostExecute, and read by
     * onClick. Task2 polls it until it leaves TASK1_GOING, because both tasks write
     * format_middle1_video.mp4. It is null until the first task runs, and onClick treats null like
     * any other unfinished state.
     */
    private TaskStatus taskStatus;//避免任务2与任务1的文件操作冲突

    /**
     * Filled by saveMicroFilmToDatabase on the save task's thread and passed to the share screen
     * afterwards. If saving never reaches that method, it keeps its earlier value, which may be
     * null.
     */
    private MicroFilm microFilm;

    /**
     * Set by stopPlay before it asks the recorder to stop, and cleared by onRecordFinish, so a
     * stop the user caused is not treated as a finished recording. It is volatile because the
     * callback clears it while stopPlay polls it.
     */
    private volatile boolean isManuallyStop = false;

    //处理home键的广播
    private final BroadcastReceiver homePressReceiver = new BroadcastReceiver() {

        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS with a "reason" extra. Only the "homekey"
        // reason resets BuzzApplication.home_pressed to 0, and onResume sets it back to -1 each
        // time.
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    BuzzApplication.home_pressed = 0;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.micro_film_production_complete);

        // The window's surface is left to normal view drawing and its pixel format is set to
        // RGBX_8888 before the Unity player is obtained for this activity.
        getWindow().takeSurface(null);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        // The player obtained here is used by onStart, play, stopPlay, onWindowFocusChanged and
        // onDestroy.
        mUnityPlayer = CustomUnityPlayer.getInstance(this);
        AppManager.getAppManager().addActivity(this);
        // Called after setContentView so the layout exists when the views are bound and the player
        // area is resized.
        initView();
    }

    @Override
    protected void onStart() {
        //设置接口对象
        mUnityPlayer.set_interface(this);
        //初始化模板图列表
        initTemplates();
        super.onStart();
    }

    @Override
    protected void onResume() {
        BuzzApplication.home_pressed = -1;
        // Registered here and unregistered in onPause, so each resume/pause pair registers the
        // receiver exactly once.
        registerReceiver(homePressReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        super.onResume();

        // Playback starts on its own only when a template and images are both present; false means
        // no dialog is shown if they are missing.
        if (!hasNothingToPlay(false)) {
            play();
        }
    }

    /**
     * Reuses one MediaPlayer across plays. reset() returns it to a known state before the new data
     * source is set, and prepare() runs synchronously. Errors are only logged, so playback
     * continues without music. The music itself starts later, in onStartPlay.
     */
    private void initAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = new MediaPlayer();
        }
        // The path is read from CinemaResources on every play, so a track chosen in
        // MusicSelectActivity takes effect on the next play. If no file exists, the player keeps
        // its previous state.
        if (FileUtil.isFileExistsReally(CinemaResources.musicInfo.getPath())) {
            try {
                audioPlayer.reset();
                audioPlayer.setDataSource(CinemaResources.musicInfo.getPath());
                audioPlayer.prepare();
                Log.i(TAG,"audio player prepared");
            } catch (IllegalArgumentException e) {
                Log.e(TAG,"IllegalArgumentException when initAudioPlayer()", e);
            } catch (SecurityException e) {
                Log.e(TAG,"SecurityException when initAudioPlayer()", e);
            } catch (IllegalStateException e) {
                Log.e(TAG,"IllegalStateException when initAudioPlayer()", e);
            } catch (IOException e) {
                Log.e(TAG,"IOException when initAudioPlayer()", e);
            }
        }
    }

    private void initView() {
        ViewInjector.injectViews(this);

        // addMusicBtn is left out here on purpose; onStartPlay attaches its listener after a
        // delay.
        setClickListeners(backLayout, addTextBtn, saveShareLayout, filletLayout, playBtn);

        // Share stays disabled until a recording finishes; switchStatusOfSaveAndShareLayout
        // changes this later.
        saveShareLayout.setClickable(false);

        //设置UnityPlayer的大小
        resizePlayLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backLayout:
                onBackPressed();
                break;

            // Sharing needs a template and images. A FAILED generation shows a toast. Any other
            // unfinished state shows a progress dialog and waits, and FINISH starts saving at
            // once.
            case R.id.saveShareLayout:
                if (hasNothingToPlay(true)) {
                    return;
                }

                if (taskStatus == TaskStatus.FAILED) {
                    CommonUtils.showToastMessage(MicrofilmMakingActivity.this, getString(R.string.video_generate_failed));
                    return;
                }
                if (taskStatus != TaskStatus.FINISH) {
                    // The dialog is closed by VideoGenerateTask2.onPostExecute or by stopPlay.
                    // When it closes, the listener checks taskStatus again and either saves or
                    // shows the failure toast.
                    ProgressHelper.getInstance().show(MicrofilmMakingActivity.this, getString(R.string.micro_film_generating), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (taskStatus == TaskStatus.FINISH) {
                                startSaveAndShareTask();
                            } else {
                                CommonUtils.showToastMessage(MicrofilmMakingActivity.this, getString(R.string.video_generate_failed));
                            }
                        }
                    });
                } else {
                    startSaveAndShareTask();
                }
                break;

            case R.id.playBtn: // 播放按键
                if (!hasNothingToPlay(true)) {
                    play();
                }
                break;

            // This case can only be reached after onStartPlay has attached the listener to
            // addMusicBtn.
            case R.id.addMusicBtn:
                if (hasNothingToPlay(true)) {
                    return;
                }

                Intent intent = new Intent(this, MusicSelectActivity.class);
                startActivity(intent);
                break;

            case R.id.addTextBtn:
                if (hasNothingToPlay(true)) {
                    return;
                }

                Intent intent2 = new Intent(this, AddTextActivity.class);
                startActivity(intent2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartPlay() {
        //延时在播放界面开始后给添加音乐按钮添加OnClickListener，以提升播放时的模板资源加载时的流畅度
        addMusicBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                addMusicBtn.setOnClickListener(MicrofilmMakingActivity.this);
            }
        }, 500);

        // Rewinding to 0 lines the music up with the start of the Unity playback. The call is
        // skipped if the music is already playing.
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            audioPlayer.seekTo(0);
            audioPlayer.start();
            Log.i(TAG,"audio player start");
        }
    }

    @Override
    public void onPhotosWallFinish() {

    }

    @Override
    public void onRecordFinish() { // Unity录制结束的回调

        // A stop caused by stopPlay only clears the flag, which also ends the wait loop in
        // stopPlay. No generation is started in that case.
        if (isManuallyStop) {
            isManuallyStop = false;
        } else {
            isRecordFinished = true;

            // A natural end of recording triggers the second generation step, which needs
            // unity_record.mp4.
            startVideoGenerateTask2();

            // View changes are posted to the UI thread because this callback comes from the Unity
            // player.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switchStatusOfSaveAndShareLayout();
                }
            });
        }
    }

    @Override
    public void onPlayFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the play button again so the user can replay, using the same path as the
                // button's onClick.
                playBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Task1 runs only when the user selected a video. Without one, task2 uses the template's
     * ending clip directly and never waits.
     */
    private void startVideoGenerateTask1() { // 要等Unity开始播放的时候再开始执行
        if (CinemaResources.videoInfo != null && !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())) {
            stopVideoGenerateTask1();
            videoGenerateTask1 = new VideoGenerateTask1();
            videoGenerateTask1.execute();
        }
    }
    private void startVideoGenerateTask2() { // 要等Unity播放结束的时候再开始执行
        stopVideoGenerateTask2();
        videoGenerateTask2 = new VideoGenerateTask2();
        videoGenerateTask2.execute();
    }
    private void startSaveAndShareTask() {
        stopSaveAndShareTask();
        saveAndShareTask = new SaveAndShareTask();
        saveAndShareTask.execute();
    }

    /**
     * 根据各种状态的改变，来达到适时停止任务的目的
     */
    private void stopVideoGenerateTask1() {
        // cancel(true) may interrupt the background thread. FfmpegUtil.stop() is called even when
        // no task is held, so a running conversion is also stopped. The same pattern applies to
        // the two methods below.
        if (videoGenerateTask1 != null) {
            videoGenerateTask1.cancel(true);
            videoGenerateTask1 = null;
        }
        FfmpegUtil.stop();
    }
    private void stopVideoGenerateTask2() {
        if (videoGenerateTask2 != null) {
            videoGenerateTask2.cancel(true);
            videoGenerateTask2 = null;
        }
        FfmpegUtil.stop();
    }
    private void stopSaveAndShareTask() {
        if (saveAndShareTask != null) {
            saveAndShareTask.cancel(true);
            saveAndShareTask = null;
        }
        FfmpegUtil.stop();
    }

    /**
     * 保存微电影到本地数据库
     *
     * @param finishedVideoPath 最终微电影存储路径
     */
    private void saveMicroFilmToDatabase(String finishedVideoPath) { // 这个方法里面调用了Ffmpeg的截图
        // Runs on SaveAndShareTask's background thread. It builds a record whose create and update
        // times are the same timestamp, grabs a cover frame, derives a thumbnail from it, saves
        // the record and asks the media scanner to index the video. An empty path does nothing and
        // leaves microFilm unchanged.
        if (!TextUtils.isEmpty(finishedVideoPath)) {
            microFilm = new MicroFilm();
            microFilm.setTitle("我的微电影");
            microFilm.setUserId(PreferencesUtils.getUserID(getApplication()));
            microFilm.setDescription(getString(R.string.cinema_saveshare_describe_hint));
            microFilm.setVideoUri("file://" + finishedVideoPath);
            final long currentTime = System.currentTimeMillis();
            microFilm.setUpdateTime(currentTime);
            microFilm.setCreateTime(currentTime);
            // A random UUID name keeps covers from different films from overwriting each other;
            // the parent folder is created on first use.
            String coverPath = this.getExternalFilesDir(null) + "/巧虎相机/covers/" + UUID.randomUUID() + ".jpg";
            if (!new File(coverPath).getParentFile().exists()) { // 如果父文件夹不存在，那就新建一个
                new File(coverPath).getParentFile().mkdirs();
            }
            // The frame at 00:00:07 is written to coverPath. This must finish before the decode
            // below, which reads that same file.
            FfmpegUtil.extractVideoFrame(finishedVideoPath, coverPath, "00:00:07");
            microFilm.setCoverUri("file://" + coverPath);

            String thumbnailPath = this.getExternalFilesDir(null) + "/巧虎相机/thumbnails/" + UUID.randomUUID() + ".jpg";
            if (!new File(thumbnailPath).getParentFile().exists()) {
                new File(thumbnailPath).getParentFile().mkdirs();
            }
            // The cover is decoded down to MICROFILM_THUMBNAIL_SIZE on both sides and written to
            // the thumbnail path.
            Bitmap thumbnail = BitmapUtil.decodeSampleBitmap(coverPath, MICROFILM_THUMBNAIL_SIZE, MICROFILM_THUMBNAIL_SIZE);
            PhotoUtil.saveAsPNGto(thumbnail, thumbnailPath);
            microFilm.setThumbnailUri("file://" + thumbnailPath);

            // Saved only after the video, cover and thumbnail URIs are all set.
            MicroFilmDatabaseManager.getInstance(this).saveMicrofilm(microFilm);

            // Only the video is scanned; the cover and thumbnail stay in app-specific storage.
            refreshMediaDB(finishedVideoPath);
        }
    }

    /**
     * Order: keep the screen on, hide the play button, prepare the audio, attach the Unity view,
     * start Unity, reset the recording state and share button, then start task1 so it runs
     * alongside playback.
     */
    private void play() {
        keepScreenWakeUp();
        playBtn.setVisibility(View.INVISIBLE);
        initAudioPlayer();
        // The child count check stops the Unity view from being added twice when play() runs
        // again.
        if (unity_player.getChildCount() == 0) {
            unity_player.addView(CustomUnityPlayer.getUnityView());
        }
        mUnityPlayer.play(true);

        // Reset before switchStatusOfSaveAndShareLayout so the share button shows its waiting
        // state for the new run.
        isRecordFinished = false;
        switchStatusOfSaveAndShareLayout();
        startVideoGenerateTask1(); // 开始在后台生成临时视频数据
    }

    /**
     * 返回true表示还没有可以播放的东西，反之则已经都有了。
     */
    private boolean hasNothingToPlay(boolean showDialog) {
        // The template is checked first, then the images. With no template the result is true and,
        // if asked, the template dialog is shown. With a template but no images it is also true
        // and the photo dialog is shown. Only when both exist is the result false.
        boolean nothingToPlay = true;
        if (CinemaResources.getCurTemplate() == null) { // 用于判断有没有选模板
            if (showDialog) {
                showNoTemplateSelectedDialog();
            }
        } else if (CinemaResources.hasNoImageSelected()) { // 用于判断有没有图片
            if (showDialog) {
                // The template's ordinal is used as the index, so the dialog shows that template's
                // photo count.
                showNeedMorePhotosDialog(CinemaResources.getCurTemplate().ordinal());
            }
        } else {
            nothingToPlay = false;
        }
        return nothingToPlay;
    }

    private void showNoTemplateSelectedDialog() {
        CommonUtils.showDialogMessage(this, getString(R.string.please_select_a_template));
    }

    /**
     * Used by onPause and every template switch. It restores the play button, closes the
     * generation dialog, stops the recorder and waits for it, stops Unity and the music, stops
     * task2 and refreshes the share button. Task1 is not stopped here; onPause stops it
     * separately.
     */
    private void stopPlay() {
        disKeepScreenWakeUp();

        playBtn.setVisibility(View.VISIBLE);
        ProgressHelper.getInstance().cancel(this); // 如果正在产生微电影的话，结束生成进度对话框

        //如果录屏SDK在工作，就让它停，并等待其停好
        if (ScreenRecorder.isRecording()) {
            isManuallyStop = true;
            ScreenRecorder.stopRecording();
        }
        // Polls every 200 ms on the calling thread until onRecordFinish clears the flag. i reaches
        // 15 after 15 sleeps, and 15 × 200 = 3000 ends the wait after about 3 s. An interrupted
        // sleep skips the increment, so that pass does not count.
        for (int i = 0; isManuallyStop;) {
            Log.i(TAG, "wait for record sdk stop......");
            try {
                Thread.sleep(200);
                i ++;
                if (i * 200 >= 3000) { // 最多只等3s
                    break;
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "InterruptedException when Thread.sleep(200)", e);
            }
        }

        if (mUnityPlayer != null) {
            View unityView = CustomUnityPlayer.getUnityView();
            // A synthetic tap, a DOWN then an UP with the same timestamps, is sent to the Unity
            // view at getLeft()+5, getTop()+5 before stop() is called.
            unityView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN,
                    unityView.getLeft() + 5,
                    unityView.getTop() + 5,
                    0));
            unityView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP,
                    unityView.getLeft() + 5,
                    unityView.getTop() + 5,
                    0));
            mUnityPlayer.stop();
        }
        // The music is stopped only while it plays; initAudioPlayer calls reset() before the
        // player is used again.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }

        stopVideoGenerateTask2();
        switchStatusOfSaveAndShareLayout();
    }

    /**
     * There are three states. While Unity is launching or playing and no recording has finished,
     * the button shows a wait text and cannot be clicked. After a finished recording, it shows
     * share in the title color and can be clicked. Otherwise it shows share in light gray and
     * cannot be clicked.
     */
    private void switchStatusOfSaveAndShareLayout() {
        // Unity还在启动或播放且录制未结束时，分享按钮不可点击
        if ((mUnityPlayer != null &&
                (mUnityPlayer.isLaunching() || mUnityPlayer.isPlaying()))
                && !isRecordFinished) {
            saveShareTv.setText("请稍候...");
            saveShareLayout.setClickable(false);
        } else {
            saveShareTv.setText(getString(R.string.share));
            if (isRecordFinished){
                saveShareTv.setTextColor(getResources().getColor(R.color.common_title_name_color));
                saveShareLayout.setClickable(true);
            } else {
                saveShareTv.setTextColor(getResources().getColor(R.color.light_gray));
                saveShareLayout.setClickable(false);
            }
        }
    }

    /**
     * 调整播放区域layout的大小
     */
    private void resizePlayLayout() {
        Point screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        int screenWidth = screenSize.x; // 获取全屏宽度

        // Example: for a 1080 px wide screen, if PixelUtil returns 960 px wide, margin is (1080 -
        // 960) / 2 = 60 px on each side, and the height is the returned y.
        Point playerSize = PixelUtil.getVideoSize(screenWidth);
        int margin = (screenWidth - playerSize.x) / 2;
        Log.e(TAG, "Setting UnityPlayer's Margin:" + margin);
        // 更换一下播放界面的布局
        FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                playerSize.y);
        para.setMargins(margin, 0, margin, 0);
        para.gravity = Gravity.CENTER;
        unity_player.setLayoutParams(para);
        // Both views get the same params object, so the rounded-corner layer covers the player
        // area at exactly the same size.
        filletLayout.setLayoutParams(para);

        Log.e(TAG, String.format(Locale.CHINA, "Unity View Size: (%d:%d)", playerSize.x, playerSize.y));
    }

    private void setClickListeners(View... views) {
        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Adds one ImageView per Template value in enum order, so a child's index equals its
     * template's ordinal. selectTemplate relies on this through indexOfChild, and
     * refreshTemplatesList relies on every child being an ImageView.
     */
    private void initTemplates() {
        templatesLayout.removeAllViews();
        for (Template item : Template.values()) {
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ScaleType.FIT_XY);
            int padding = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_template_padding);
            int corner = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_template_corner);
            imageView.setPadding(padding, padding, padding, padding);
            // The image is rounded with radius corner minus padding, for example 12 - 4 = 8 px, so
            // it fits inside the padded background.
            imageView.setImageBitmap(PhotoUtil.toRoundCorner(BitmapFactory.decodeResource(getResources(), item.getCoverId()), corner - padding));
            if (item == CinemaResources.getCurTemplate()) {
                imageView.setBackgroundResource(R.drawable.microfilm_templates_selected_bg);
            } else {
                imageView.setBackgroundResource(0);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTemplate(templatesLayout.indexOfChild(v));
                }
            });
            int width = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_templates_size);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            int margin = getResources().getDimensionPixelSize(R.dimen.microfilm_complete_templates_margin);
            params.setMargins(margin, margin, margin, margin);
            templatesLayout.addView(imageView, params);
        }
    }

    /**
     * 选择模板功能的精简代码
     *
     * @param templateIndex 想要选择的模板的索引
     */
    private void selectTemplate(int templateIndex) {
        // Decision order. The same template tapped again with images present replays. No template,
        // no images, too few images, or moving from a non-video to a video template asks for more
        // photos. A count that still differs, or a change in the video flag, asks whether to
        // continue. Otherwise it switches directly. Example with 5 images: a template needing 6
        // asks for more, one needing 4 asks to continue, and one needing 5 switches.
        Template oriTemplate = CinemaResources.getCurTemplate();
        Template newTemplate = Template.values()[templateIndex];

        if (oriTemplate != null && oriTemplate.ordinal() == templateIndex && !CinemaResources.hasNoImageSelected()) {
            stopPlay();
            play();
            return;
        } else if (oriTemplate == null || CinemaResources.hasNoImageSelected() ||
                CinemaResources.images.length < newTemplate.getPhotoNum() || (!oriTemplate.hasVideo() && newTemplate.hasVideo())) {
            // 图片太少
            showNeedMorePhotosDialog(templateIndex);
            return; // 需要添加照片或者视频
        } else if (CinemaResources.images.length != newTemplate.getPhotoNum() || (oriTemplate.hasVideo() != newTemplate.hasVideo())) {
            showNeedLessPhotosDialog(templateIndex); // 再问一下要不要继续使用当前的图片
            return;
        }
        // 直接切换模板，并且播放视频
        stopPlay();
        // The highlight is moved at once; playback restarts only when the dismiss listener passed
        // to setCurTemplate runs.
        refreshTemplatesList(templateIndex); // 图片数量足够
        CinemaResources.setCurTemplate(this, Template.values()[templateIndex], true, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                play();
            }
        });
    }

    private void refreshTemplatesList(int templateIndex) {
        for (int i = 0; i < templatesLayout.getChildCount(); i ++) {
            ImageView imageView = (ImageView) templatesLayout.getChildAt(i);
            if (i == templateIndex) {
                imageView.setBackgroundResource(R.drawable.microfilm_templates_selected_bg);
            } else {
                imageView.setBackgroundResource(0);
            }
        }
    }

    private void showNeedMorePhotosDialog(final int templateIndex) {
        // The "[]" placeholder in the string resource is replaced with the template's required
        // photo count. The negative button only closes the dialog.
        String alertString = getString(R.string.more_photos_needed).replace("[]", "" + Template.values()[templateIndex].getPhotoNum());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(alertString)
                .setPositiveButton(R.string.ensure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                backToPhotosVideoSelectionActivity(templateIndex);
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
    }

    private void showNeedLessPhotosDialog(final int templateIndex) {
        // Uses the same "[]" replacement. "Continue" keeps the current images and switches the way
        // selectTemplate's last branch does, while the other button goes back to choose again.
        String alertString = getString(R.string.less_photos_nedded).replace("[]", "" + Template.values()[templateIndex].getPhotoNum());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(alertString)
                .setPositiveButton(R.string.continue_to_generate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopPlay();
                                refreshTemplatesList(templateIndex);
                                CinemaResources.setCurTemplate(MicrofilmMakingActivity.this, Template.values()[templateIndex], true, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        play();
                                    }
                                });
                            }
                        })
                .setNegativeButton(R.string.back_to_choose_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                backToPhotosVideoSelectionActivity(templateIndex);
                            }
                        })
                .create();
        dialog.show();
    }

    /**
     * Stops playback and moves the highlight before leaving. The chosen Template is passed as the
     * "template" extra.
     */
    private void backToPhotosVideoSelectionActivity(int templateIndex) {
        stopPlay();
        refreshTemplatesList(templateIndex);
        Intent intent = new Intent(this, PhotosVideoSelectionActivity.class);
        intent.putExtra("template", Template.values()[templateIndex]);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so this activity is not finished here; the tab host
        // is started instead, with "is_login" set to 0 and a slide animation.
        Intent intent = new Intent(this, TabHostActivity.class);
        intent.putExtra("is_login", 0);
        startActivity(intent);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    @Override
    protected void onPause() {
        // Order matters: the receiver goes first, then task1, then stopPlay, which also stops
        // task2 and waits for the recorder, and then the save task. Because onResume calls play()
        // again, generation restarts from the beginning after a pause.
        unregisterReceiver(homePressReceiver);
        stopVideoGenerateTask1();
        stopPlay();
        stopSaveAndShareTask();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The MediaPlayer is released and cleared so that a later initAudioPlayer would create a
        // new one.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes are forwarded to the Unity player.
        if (mUnityPlayer != null)
            mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public void keepScreenWakeUp() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void disKeepScreenWakeUp() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 刷新媒体库
     *
     * @param filePath 文件路径
     */
    private void refreshMediaDB(String filePath) {
        // Only an existing, non-empty path is scanned, with no MIME types and no completion
        // callback.
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                MediaScannerConnection.scanFile(this, new String[]{
                        filePath
                }, null, null);
            }
        }
    }

    /**
     * 保存并分享任务
     */
    private class SaveAndShareTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Null until doInBackground builds it; both cancel callbacks delete whatever was written
         * there.
         */
        String finishedVideoPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The saving dialog is shown on the UI thread before the background work starts, and
            // onPostExecute closes it.
            ProgressHelper.getInstance().show(MicrofilmMakingActivity.this, getString(R.string.micro_film_saving), null);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // 首先检查目标文件的完整性
                if (!FileUtil.isFileExistsReally(MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_middle1_video.mp4")) {
                    return false;
                }

                long begintime = System.currentTimeMillis();

                String videoName = FileUtil.createVideoFileNameWithDate();
                // The final file goes under the public DCIM directory, using a name built from the
                // current date.
                finishedVideoPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/巧虎相机/" , videoName).getAbsolutePath();

                // 对视频进行格式转换
                if (!FfmpegUtil.formatToMp4(MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_middle1_video.mp4", finishedVideoPath, true, -1)) {
                    return false;
                }

                // 保存到本地数据库
                saveMicroFilmToDatabase(finishedVideoPath);

                long endtime = System.currentTimeMillis();
                Log.i(TAG,"--------->>SaveAndShareTask time: " + (endtime - begintime));
            } catch (Exception e) {
                Log.e(TAG, "SaveAndShareTask doInBackground error", e);
                return false;
            }
            return true;
        }

        /**
         * The share screen opens whether saving worked or not. finishedCinemaPath is set only on
         * success, and cinema resources are cleared in both cases. microFilm may be null or from
         * an earlier save if saving failed early.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            try {
                ProgressHelper.getInstance().cancel(MicrofilmMakingActivity.this);

                if (aBoolean) {
                    CinemaResources.finishedCinemaPath = finishedVideoPath;
                }
                FileUtil.clearCinemaResources(MicrofilmMakingActivity.this);

                Intent intent = new Intent(MicrofilmMakingActivity.this, CinemaSaveShareActivity.class);
                intent.putExtra("microfilm", microFilm);
                intent.putExtra("is_from_microfilm", true); // 标记是从微电影页面跳转过去的
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "SaveAndShareTask onPostExecute error", e);
            }
            super.onPostExecute(aBoolean);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask's default onCancelled(Boolean) calls onCancelled(), so this deletion can
            // run twice for the same path.
            FileUtil.deleteFile(finishedVideoPath);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            FileUtil.deleteFile(finishedVideoPath);
        }
    }

    /**
     * 视频生成任务1，在Unity播放的同时，在后台把所选视频和片尾视频拼接并转换格式，使得尽量早的产生最终的视频
     */
    private class VideoGenerateTask1 extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // TASK1_GOING holds task2 back until this task ends with TASK1_FINISH or FAILED.
                taskStatus = TaskStatus.TASK1_GOING;

                long begintime = System.currentTimeMillis();

                    // 直接把片尾视频放在最后面
                    List<String> srcVideoPaths = new ArrayList<>();

                    // The user's selected video comes first and the template's ending clip second;
                    // the joined result goes to format_middle1_video.mp4.
                    srcVideoPaths.add(MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_selected_video.mp4");
                    srcVideoPaths.add(MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/ending_videos/" + CinemaResources.getCurTemplate().getEndingVideoName());
                    boolean success = Mp4ParserUtil.appendVideos(srcVideoPaths, MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_middle1_video.mp4");
                    if (!success) {
                        taskStatus = TaskStatus.FAILED;
                    } else {
                        // format_middle1_video.mp4 becomes format_middle2_video.mp4, which task2
                        // later uses as its ending segment. After this step task1 no longer needs
                        // middle1, so task2 can overwrite it.
                        if (!FfmpegUtil.formatToMp4(MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_middle1_video.mp4",
                                MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_middle2_video.mp4", false, -1)) {
                            taskStatus = TaskStatus.FAILED;
                        } else {
                            long endtime = System.currentTimeMillis();
                            Log.i(TAG, "--------->>VideoGenerateTask 1 time: " + (endtime - begintime));

                            taskStatus = TaskStatus.TASK1_FINISH;
                        }
                    }
            } catch (Exception e) {
                Log.e(TAG, "VideoGenerateTask1 doInBackground error", e);
            }
            return null;
        }
    }

    /**
     * Converts unity_record.mp4, then joins it with an ending segment and the music into
     * format_middle1_video.mp4. With a user video, the ending segment is task1's middle2 output;
     * without one, it is the template's ending clip. It returns false on any failure.
     */
    private class VideoGenerateTask2 extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
            // 首先检查是否选择了视频
                String endingVideoPath;
                if (CinemaResources.videoInfo != null && !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())) {
                    // Waits in 200 ms steps while task1 is still running. i reaches 50 after 50
                    // sleeps, and 50 × 200 = 10000, so the task gives up with false after about 10
                    // s. Any status other than TASK1_GOING, FAILED included, ends the wait and
                    // selects middle2.
                    for (int i = 0;;) {
                        if (taskStatus != TaskStatus.TASK1_GOING) {
                            endingVideoPath = MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_middle2_video.mp4";
                            break; // 只用选最终存储中转文件即可，因为在Task1中已经做好了所有文件转换的操作
                        }
                        Log.d(TAG, "task2: wait for task1 finish");
                        Thread.sleep(200);
                        i ++;
                        if (i * 200 >= 10000) {
                            return false;
                        }
                    }
                } else {
                    // 没有选择视频，直接使用片尾视频
                    endingVideoPath = MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/ending_videos/" + CinemaResources.getCurTemplate().getEndingVideoName();
                }

                // From here task2 owns the intermediate files and can overwrite
                // format_middle1_video.mp4.
                taskStatus = TaskStatus.TASK2_GOING;

                long begintime = System.currentTimeMillis();

                if (!FfmpegUtil.formatToMp4(MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/unity_record.mp4",
                        MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_record_video.mp4", false, -1)) {
                    return false;
                } else {
                    // 将原视频加上片尾
                    List<String> srcVideoPaths = new ArrayList<>();
                    srcVideoPaths.add(MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_record_video.mp4");
                    srcVideoPaths.add(endingVideoPath);
                    // The music path and both clips are combined into format_middle1_video.mp4,
                    // the input SaveAndShareTask checks for.
                    if (!Mp4ParserUtil.appendVideosAndAudio(CinemaResources.musicInfo.getPath(), srcVideoPaths, MicrofilmMakingActivity.this.getExternalFilesDir(null) + "/cinemaRes/format_middle1_video.mp4")) {
                        return false;
                    }
                }


                    long endtime = System.currentTimeMillis();
                    Log.i(TAG, "--------->>VideoGenerateTask 2 time: " + (endtime - begintime));
                } catch(Exception e){
                    Log.e(TAG, "VideoGenerateTask2 doInBackground error", e);
                    return false;
                }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            try {
                ProgressHelper.getInstance().cancel(MicrofilmMakingActivity.this);
                if (aBoolean) {
                    taskStatus = TaskStatus.FINISH;
                } else {
                    taskStatus = TaskStatus.FAILED;
                }
            } catch (Exception e) {
                Log.e(TAG, "VideoGenerateTask2 onPostExecute error", e);
            }
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Task1 moves from TASK1_GOING to TASK1_FINISH or FAILED. Task2 sets TASK2_GOING, and its
     * onPostExecute sets FINISH or FAILED. Only FINISH lets sharing go ahead.
     */
    private enum TaskStatus {
        TASK1_GOING,
        TASK1_FINISH,
        TASK2_GOING,
        FINISH,
        FAILED
    }

}
