/*
 * Drives the save-and-share screen for one stored film under Robolectric, against a test server
 * that the class rule starts once and that addMember seeds with a member. The test logs in over
 * HTTP, has the host's ffmpeg write a 9 s video, registers one reddish frame per second with the
 * shadow metadata retriever, and stores the film row before opening the screen. chooseCover runs
 * the cover screen and hands its result back, shareAndConfirm clicks share and answers any confirm
 * dialog, and stored finds the row by its creation time. The assertions then read the server's
 * movie, the stored row and cover, the short message's text and a second title change.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import buzzserver.CinemaApi;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.widgets.MicrofilmShareDialog;

import static cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A saved film gets a chosen cover and a title, is uploaded and shared; a later title change goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class CinemaSaveShareTest {
    /**
     * A class rule must be public and static; the server then stays up for every test of the
     * class, so its state carries from one test to the next.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    @BeforeClass
    public static void addMember() {
        // Runs after the class rule has started the server, so this member exists before the test
        // logs in with the same mobile number and password.
        server.get().addMember("13800000001", "abc123");
    }

    /** Shares, answering the confirm dialog the share may ask (upload without WiFi); returns once the share dialog shows. */
    static void shareAndConfirm(CinemaSaveShareActivity share) throws Exception {
        // On the second share the previous share dialog is still the latest, so the waits below
        // compare against this one to see a newly shown dialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.btn_share).performClick();
        // ProgressDialog extends AlertDialog, so it is excluded here; otherwise an upload's
        // progress dialog would be taken for the confirm dialog and its button clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && (ShadowDialog.getLatestDialog() instanceof MicrofilmShareDialog
                || ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the confirm dialog is answered; idling the main looper afterwards lets the work
        // posted by the positive button run.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // On the confirm path the share dialog appears only after the upload, so this second wait
        // is needed even when the first one has already matched.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MicrofilmShareDialog && ShadowDialog.getLatestDialog() != before);
    }

    /** The film's row (matched by its creation time, as the app matches it). */
    static MicroFilm stored(android.content.Context context) {
        // Returns the first row with creation time 1000, the value the test gives its film; with
        // no such row it returns null, and the caller's next call fails.
        for (MicroFilm f : MicroFilmDatabaseManager.getInstance(context).getMicrofilmInfos("10001", 1, 100)) {
            if (f.getCreateTime() == 1000) {
                return f;
            }
        }
        return null;
    }

    /** Changes the cover on the cover screen to the frame of the given index. */
    static void chooseCover(CinemaSaveShareActivity share, File video, int frame) {
        share.findViewById(R.id.btn_change_cover).performClick();
        // The cover screen is started for a result, and its intent has to carry the video's path
        // under "path" for the screen to read the frames.
        Intent toCover = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(video.getPath(), toCover.getStringExtra("path"));
        CinemaSettingCoverActivity setting = Robolectric.buildActivity(CinemaSettingCoverActivity.class, toCover).setup().visible().get();
        Gallery gallery = (Gallery) setting.findViewById(R.id.gallery_video);
        // Nine items, one for each second registered in the test: a duration of 9000 ms and frames
        // at 1 s through 9 s.
        assertEquals(9, gallery.getCount());
        // Index 2 is the third item, the frame registered at 3 s, whose colour is rgb(60, 0, 0).
        gallery.setSelection(frame);
        ShadowLooper.idleMainLooper();
        setting.findViewById(R.id.title_right_layout).performClick();
        // The two activities are built separately, so the cover screen's result code and data are
        // passed back to the share screen by hand.
        shadowOf(share).receiveResult(toCover, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
    }

    @Test
    public void coverTitleUploadAndShare() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PreferencesUtils.setUserID(app, "10001");
        Map<String, String> login = new HashMap<String, String>();
        login.put("mobile", "13800000001");
        login.put("password", "abc123");
        // The share's upload runs later in the same application, so this login comes before the
        // screen is opened.
        assertTrue(new CookieHttpUtils().doPost("https://api.example/v1/member/login", login, "utf-8", app).contains("J000000"));

        // a film of 9 s as the maker saved it; the device's decoder gives a frame a second
        File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "巧虎相机/film.mp4");
        video.getParentFile().mkdirs();
        // The host must have ffmpeg; this writes a 9 s, 480x360, 30 fps test pattern encoded with
        // libx264, and any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=480x360:r=30:d=9",
                "-c:v", "libx264", "-preset", "ultrafast", video.getPath()).inheritIO().start().waitFor());
        // The shadow retriever does not read the file itself, so the duration and the frames are
        // registered against its path.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "9000");
        for (int s = 1; s <= 9; s++) {
            Bitmap frame = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
            // The red channel is 20 times the second: s = 1 gives rgb(20, 0, 0), s = 3 gives
            // rgb(60, 0, 0) and s = 9 gives rgb(180, 0, 0), so a cover can be told apart by a
            // single pixel.
            frame.eraseColor(Color.rgb(20 * s, 0, 0));
            // Frame times are given in microseconds, so second s is registered at s * 1000000.
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), s * 1000000L, frame);
        }
        MicroFilm film = new MicroFilm();
        film.setTitle("我的微电影");
        film.setUserId("10001");
        film.setDescription(app.getString(R.string.cinema_saveshare_describe_hint));
        film.setVideoUri("file://" + video.getPath());
        File coverFile = new File(app.getExternalFilesDir(null), "巧虎相机/covers/c.jpg");
        coverFile.getParentFile().mkdirs();
        // The starting cover is a real frame taken at 7 s from the video file, written before the
        // row is saved.
        assertTrue(FfmpegUtil.extractVideoFrame(video.getPath(), coverFile.getPath(), "00:00:07"));
        film.setCoverUri("file://" + coverFile.getPath());
        // Nothing writes the thumbnail here; the check after the screen opens shows that the
        // screen creates it.
        film.setThumbnailUri("file://" + app.getExternalFilesDir(null) + "/巧虎相机/thumbnails/t.jpg");
        film.setCreateTime(1000);
        film.setUpdateTime(1000);
        MicroFilmDatabaseManager.getInstance(app).saveMicrofilm(film);

        Intent intent = new Intent(app, CinemaSaveShareActivity.class).putExtra("microfilm", film).putExtra("is_from_microfilm", true);
        ActivityController<CinemaSaveShareActivity> screen = Robolectric.buildActivity(CinemaSaveShareActivity.class, intent).setup();
        final CinemaSaveShareActivity share = screen.get();
        final ImageView cover = (ImageView) share.findViewById(R.id.img_cover);
        // The cover is loaded off the main thread, so the test waits until the image view has a
        // drawable.
        waitFor(() -> cover.getDrawable() != null);
        assertTrue(new File(app.getExternalFilesDir(null), "巧虎相机/thumbnails/t.jpg").length() > 0);

        // another cover: the frame of the 3rd second
        chooseCover(share, video, 2);
        // Waits until the shown cover's top-left pixel is the 3 s frame's colour: 20 * 3 = 60.
        waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0) == Color.rgb(60, 0, 0));
        // chosen once more, and the screen left and come back to while that cover is being saved
        chooseCover(share, video, 2);
        // Gives the background save of the second choice time to start, then pauses and resumes
        // the screen while it runs; the stored cover checked below must still be the 3 s frame.
        Thread.sleep(2000);
        screen.pause().resume();

        // share: upload with the new title, then the share dialog
        ((EditText) share.findViewById(R.id.edt_add_description)).setText("我们的春游");
        shareAndConfirm(share);
        // The first upload is expected to be recorded under 1; the row's video id is checked
        // against the same value.
        CinemaApi.Movie movie = CinemaApi.movies.get(1);
        assertEquals("我们的春游", movie.title);
        MicroFilm stored = stored(app);
        assertEquals(1, stored.getVideoId());
        String storedCover = stored.getCoverUri().substring(7);
        assertEquals(Color.rgb(60, 0, 0), BitmapFactory.decodeFile(storedCover).getPixel(0, 0));
        // After the film has been uploaded, the change-cover button is expected to be no longer
        // visible.
        assertTrue(share.findViewById(R.id.btn_change_cover).getVisibility() != android.view.View.VISIBLE);

        // the film's link goes out by short message
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_sharemessage).performClick();
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertTrue(sms.getStringExtra("sms_body").contains("http://shareclub.example/share/movie/1"));

        // a new title of the uploaded film goes to the server
        ((EditText) share.findViewById(R.id.edt_add_description)).setText("春游");
        shareAndConfirm(share);
        // The same movie object read before is checked again, so the second share has to update
        // that existing record on the server.
        assertEquals("春游", movie.title);
        // The row's description holds the title typed into the screen.
        assertEquals("春游", stored(app).getDescription());
    }
}
