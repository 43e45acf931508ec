/*
 * Drives the film-music screen from the film-making screen of template 1 and checks where each
 * choice lands in the shared CinemaResources. It first picks a template music, then records a
 * voice over a background music through the shadowed microphone below, which hands back untouched
 * buffers at real-time pace, and checks the recording's sound track. It then reopens the screen to
 * find that recording listed, chosen and stored in the film database. Last, it checks that a music
 * can still be chosen once the film's video path names a missing file. Each step reuses the intent
 * from the film screen, so the screens are built in this order.
 */
package cn.com.norvivel.buzz.activity;

import android.content.Intent;
import android.media.AudioRecord;
import android.widget.ListView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingActivity;
import cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingTest;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.Template;

import static cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Film music: pick a template music, record a voice over a background music, and use the recording. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicSelectTest.Microphone.class)
public class MusicSelectTest {

    /** The device's microphone: silence in real time (Robolectric's own gives no valid stereo buffer size). */
    @Implements(AudioRecord.class)
    public static class Microphone {
        /**
         * Bytes for a tenth of a second of 16-bit samples, for example 44100 * 2 * 2 / 10 = 17640
         * for stereo at 44100 Hz, so the recorder gets a positive size it can use.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return rate * channels * 2 / 10;
        }

        /**
         * Returns 0, the success status, so the recording can start on the recorder's side.
         */
        @Implementation
        protected int native_start(int event, int session) {
            return 0;
        }

        /**
         * Leaves the buffer unwritten and reports every requested byte as read, after sleeping as
         * long as that much stereo 16-bit audio lasts at 44100 Hz (4 bytes a frame): 17640 bytes
         * sleep 17640 * 1000 / 176400 = 100 ms.
         */
        @Implementation
        protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) throws InterruptedException {
            Thread.sleep(size * 1000L / (44100 * 4));
            return size;
        }
    }

    /**
     * Reuses the film-making test's preparation and empties the static CinemaResources, so choices
     * made by earlier tests do not carry over.
     */
    @Before
    public void setUp() {
        new MicrofilmMakingTest().setUp();
        CinemaResources.clear();
    }

    /**
     * Builds the screen visible and then runs the main looper's pending work, so the list rows
     * exist before a test reads or clicks them.
     */
    static MusicSelectActivity open(Intent intent) {
        MusicSelectActivity a = Robolectric.buildActivity(MusicSelectActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    @Test
    public void pickMusicThenRecordVoiceOver() throws Exception {
        // Only created and started here, so that select can put template 1 in place before resume
        // shows the screen.
        ActivityController<MicrofilmMakingActivity> making = Robolectric.buildActivity(MicrofilmMakingActivity.class).create().start();
        MicrofilmMakingTest.select(making.get(), Template.TEMPLATE1);
        making.resume().visible();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        making.get().findViewById(R.id.addMusicBtn).performClick();
        // The intent that opens the music screen, kept and used again to reopen that screen for
        // the later steps.
        Intent toMusic = shadowOf(making.get()).getNextStartedActivity();

        // the template's music is ticked; "finish" waits for another choice
        MusicSelectActivity music = open(toMusic);
        ListView top = (ListView) music.findViewById(R.id.list);
        assertFalse(music.findViewById(R.id.title_right_layout).isClickable());
        // Clicking row 1, a music other than the ticked one, is what makes "finish" clickable.
        top.getChildAt(1).performClick();
        music.findViewById(R.id.title_right_layout).performClick();
        final MusicSelectActivity m = music;
        waitFor(() -> m.isFinishing());
        String ext = music.getExternalFilesDir(null).getPath();
        assertEquals(ext + "/template_musics_37s/birthday.mp4", CinemaResources.musicInfo.getPath());

        // record over the first music's background
        music = open(toMusic);
        top = (ListView) music.findViewById(R.id.list);
        // The right part of row 0 opens the voice recorder, not a plain choice; the started intent
        // carries that music's background track.
        top.getChildAt(0).findViewById(R.id.layout_right).performClick();
        Intent toRecord = shadowOf(music).getNextStartedActivity();
        assertEquals(ext + "/template_musics_37s_bg/grow.mp4", toRecord.getStringExtra("bg_music_path"));
        final RecordMusicActivity record = Robolectric.buildActivity(RecordMusicActivity.class, toRecord).setup().get();
        record.findViewById(R.id.record_music_startBtn).performClick();
        // Real time, not looper time, because the shadowed microphone is read on a background
        // thread that sleeps as the audio would last.
        Thread.sleep(500); // half a second of voice
        // Runs five seconds of main-looper time so the background music plays through, which is
        // what ends the recording.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the music plays to its end
        waitFor(() -> record.isFinishing());
        Intent back = shadowOf(record).getNextStartedActivity();
        String voiceOver = back.getStringExtra(MusicSelectActivity.EXTRA_RECORD_MUSIC_PATH);
        assertTrue(voiceOver.startsWith(ext + "/record_musics_37s/"));
        List<Track> tracks = MovieCreator.build(voiceOver).getTracks();
        assertEquals("soun", tracks.get(0).getHandler());
        // Duration in seconds is the track's duration divided by its timescale; the voice track
        // must last 4 s, within 0.2 s.
        assertEquals(4.0, tracks.get(0).getDuration() / (double) tracks.get(0).getTrackMetaData().getTimescale(), 0.2);

        // the recording is listed, chosen and kept
        music = open(back);
        assertEquals(1, ((ListView) music.findViewById(R.id.list_record)).getCount());
        music.findViewById(R.id.title_right_layout).performClick();
        assertEquals(voiceOver, CinemaResources.musicInfo.getPath());
        // The choice is written to the database in the background, so the test polls the list of
        // recorded musics stored under "10001" until it holds the new path.
        waitFor(() -> MicroFilmDatabaseManager.getInstance(m).getRecordMusicInfos("10001").contains(voiceOver));

        // the film's video has since been deleted from the phone: a music can still be picked
        CinemaResources.videoInfo.setPath(ext + "/gone.mp4");
        music = open(toMusic);
        top = (ListView) music.findViewById(R.id.list);
        top.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        // With the video path now naming a missing file, the screen still makes "finish" clickable
        // after the new pick.
        assertTrue(music.findViewById(R.id.title_right_layout).isClickable());
    }
}
