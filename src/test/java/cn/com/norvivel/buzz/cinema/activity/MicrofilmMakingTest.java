package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.movie.AndroidInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1: play a template through the Unity stand-in, let it record, and save the generated film. */
@RunWith(RobolectricTestRunner.class)
public class MicrofilmMakingTest {

    /** Lets the main looper run until the condition holds (background tasks and the engine run meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** Solid-colour photos in a folder of the app, as the selection screen leaves them. */
    public static String[] photos(int count) throws Exception {
        String[] paths = new String[count];
        for (int i = 0; i < count; i++) {
            File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cinemaRes/p" + i + ".png");
            f.getParentFile().mkdirs();
            Bitmap bmp = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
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

    @Test
    public void playRecordGenerateAndSave() throws Exception {
        ActivityController<MicrofilmMakingActivity> controller = Robolectric.buildActivity(MicrofilmMakingActivity.class).create().start();
        final MicrofilmMakingActivity activity = controller.get();
        select(activity, Template.TEMPLATE2);
        controller.resume().visible();

        final View share = activity.findViewById(R.id.saveShareLayout);
        waitFor(() -> share.isClickable());
        share.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CinemaSaveShareActivity.class.getName(), next.getComponent().getClassName());
        MicroFilm film = (MicroFilm) next.getSerializableExtra("microfilm");
        String path = film.getVideoUri().substring("file://".length());
        // the film: the recording of the 5 photos and the ending clip, with the template's music
        Movie movie = MovieCreator.build(path);
        Set<String> handlers = new HashSet<String>();
        double seconds = 0;
        for (Track t : movie.getTracks()) {
            handlers.add(t.getHandler());
            if ("vide".equals(t.getHandler())) {
                seconds = t.getDuration() / (double) t.getTrackMetaData().getTimescale();
            }
        }
        assertTrue(handlers.contains("vide") && handlers.contains("soun"));
        assertEquals(5 + 3, seconds, 0.5);
        assertTrue(new File(film.getCoverUri().substring(7)).length() > 0);
        assertEquals(1, MicroFilmDatabaseManager.getInstance(activity).getCount("10001"));
        // the selections are cleared for the next film
        assertEquals(null, CinemaResources.getCurTemplate());
        assertTrue(!FileUtil.isFileExistsReally(activity.getExternalFilesDir(null) + "/cinemaRes/format_middle1_video.mp4"));
    }
}
