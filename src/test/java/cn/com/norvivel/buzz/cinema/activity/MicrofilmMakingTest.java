package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.AlbumInfo;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.movie.AndroidInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Micro-film: fill a template's slots, play it through the Unity stand-in, let it record, and save the generated film. */
@RunWith(RobolectricTestRunner.class)
public class MicrofilmMakingTest {

    /** Lets the main looper run until the condition holds (background tasks and the engine run meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Solid-colour photos of 640x480, as the phone's camera leaves them. */
    public static String[] photos(int count) throws Exception {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cinemaRes/p" + i + ".png");
            f.getParentFile().mkdirs();
            Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.rgb(40 * i, 200, 100));
            FileOutputStream out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            paths[i] = f.getPath();
        }
        return paths;
    }

    @Before
    public void setUp() {
        CinemaResources.clear();
        PreferencesUtils.setUserID(RuntimeEnvironment.getApplication(), "10001");
        // each test is a new app process: the engine's plug-in records into this app's folder
        AndroidInterface.setRecordVideoSavePath(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/cinemaRes/unity_record.mp4");
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(4000, 0);
            }
        });
    }

    /** Fills the slots of a template as the selection screen does. */
    public static void select(Activity activity, Template template) throws Exception {
        CinemaResources.setCurTemplate(activity, template, false, null);
        waitFor(() -> CinemaResources.musicInfo.getPath() != null);
        String[] paths = photos(template.getPhotoNum());
        for (int i = 0; i < paths.length; i++) {
            CinemaResources.images[i].setPath(paths[i]);
        }
    }

    /** What the host's ffmpeg reports decoding the whole file (nothing when it decodes cleanly). */
    static String decodeErrors(String path) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", path, "-f", "null", "-").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        return p.waitFor() + out;
    }

    /** The film's colour (r, g, b) at the given second, as the host's ffmpeg decodes it. */
    static byte[] colourAt(String path, double second) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-ss", "" + second, "-i", path, "-frames:v", "1", "-vf", "crop=64:64,scale=1:1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = p.getInputStream().readAllBytes();
        p.waitFor();
        return rgb;
    }

    /**
     * From the film screen's template chooser through the selection screen: the photos (and the video, if
     * any) come back from the camera, "make" writes the slots' files; then the film plays, records and
     * is saved. Returns the saved film.
     */
    static MicroFilm makeFilm(String video) throws Exception {
        ActivityController<MicrofilmMakingActivity> controller = Robolectric.buildActivity(MicrofilmMakingActivity.class).setup();
        final MicrofilmMakingActivity activity = controller.get();
        ((LinearLayout) activity.findViewById(R.id.templatesLayout)).getChildAt(1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent toSelection = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();
        final PhotosVideoSelectionActivity selection = Robolectric.buildActivity(PhotosVideoSelectionActivity.class, toSelection).setup().visible().get();
        waitFor(() -> CinemaResources.musicInfo.getPath() != null);
        selection.onPhotosFolderClick(new AlbumInfo());
        ShadowLooper.idleMainLooper();
        String[] shot = photos(5);
        for (int i = 0; i < 6 && (i < 5 || video != null); i++) {
            selection.findViewById(R.id.title_rightLayout).performClick();
            Intent camera = shadowOf(selection).getNextStartedActivityForResult().intent;
            shadowOf(selection).receiveResult(camera, i < 5 ? 3 : 4, new Intent().putExtra(i < 5 ? "picture_path" : "video_path", i < 5 ? shot[i] : video));
            shadowOf(selection).getNextStartedActivity();
        }
        selection.findViewById(R.id.makeBtn).performClick();
        waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null);
        assertEquals(MicrofilmMakingActivity.class.getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
        assertTrue(CinemaResources.images[0].getPath().endsWith(".jpg"));

        // the single film screen comes back and plays: the engine's animation in real time, recorded
        controller.restart().start().resume().visible();
        final View share = activity.findViewById(R.id.saveShareLayout);
        waitFor(() -> share.isClickable());
        share.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CinemaSaveShareActivity.class.getName(), next.getComponent().getClassName());
        return (MicroFilm) next.getSerializableExtra("microfilm");
    }

    /** The video track's length in seconds, and whether the film has its sound track. */
    static double seconds(String path) throws Exception {
        Set<String> handlers = new HashSet<String>();
        double seconds = 0;
        for (Track t : MovieCreator.build(path).getTracks()) {
            handlers.add(t.getHandler());
            if ("vide".equals(t.getHandler())) {
                seconds = t.getDuration() / (double) t.getTrackMetaData().getTimescale();
            }
        }
        assertTrue(handlers.contains("vide") && handlers.contains("soun"));
        return seconds;
    }

    @Test
    public void playRecordGenerateAndSave() throws Exception {
        MicroFilm film = makeFilm(null);
        String path = film.getVideoUri().substring("file://".length());
        // the film: the 34 s recording of the 5 photos, each for its share and in order, then the 3 s ending
        assertEquals("0", decodeErrors(path));
        assertEquals(34 + 3, seconds(path), 0.5);
        for (int i = 0; i < 5; i++) {
            byte[] rgb = colourAt(path, 34 / 5.0 * (i + 0.5));
            assertEquals(40 * i, rgb[0] & 0xff, 12);
            assertEquals(200, rgb[1] & 0xff, 12);
        }
        assertTrue(new File(film.getCoverUri().substring(7)).length() > 0);
        Context app = RuntimeEnvironment.getApplication();
        boolean stored = false;
        for (MicroFilm f : MicroFilmDatabaseManager.getInstance(app).getMicrofilmInfos("10001", 1, 100)) {
            stored |= f.getVideoUri().equals(film.getVideoUri());
        }
        assertTrue(stored);
        // the selections are cleared for the next film
        assertEquals(null, CinemaResources.getCurTemplate());
        assertTrue(!FileUtil.isFileExistsReally(app.getExternalFilesDir(null) + "/cinemaRes/format_middle1_video.mp4"));
    }

    @Test
    public void aVideoGoesWholeBetweenTheRecordingAndTheEnding() throws Exception {
        File video = PhotosVideoSelectionTest.video("camera/clip.mp4", 14);
        MicroFilm film = makeFilm(video.getPath());
        String path = film.getVideoUri().substring("file://".length());
        assertEquals("0", decodeErrors(path));
        assertEquals(32 + 10 + 3, seconds(path), 0.5);
    }

    @Test
    public void theScreenIsKeptOnOnlyWhileTheFilmPlays() throws Exception {
        ActivityController<MicrofilmMakingActivity> making = Robolectric.buildActivity(MicrofilmMakingActivity.class).create().start();
        select(making.get(), Template.TEMPLATE5);
        making.resume().visible();
        int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, making.get().getWindow().getAttributes().flags & keepOn);
        making.pause();
        assertEquals(0, making.get().getWindow().getAttributes().flags & keepOn);
    }
}
