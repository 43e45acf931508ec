/*
 * Checks that FfmpegUtil.CropAndCutVideoTo10s turns a 12-second 360x640 portrait clip with sound
 * into a silent 480x360 video of about ten seconds, and that formatToMp4 returns false when its
 * source file does not exist. The result is read back with mp4parser's MovieCreator to check its
 * tracks, size and length. The source clip is made by starting an external ffmpeg process, so the
 * test needs an ffmpeg binary on the PATH.
 */
package cn.com.norvivel.buzz.cinema.utils;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The 10 s, 4:3 cut of a user's video, whatever its shape, and a failed run. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegUtilTest {

    @Test
    public void portraitVideoIsCutToTenSecondsOf480x360WithoutSound() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File src = new File(dir, "portrait.mp4");
        // Generates a 12 s test pattern with a sine tone. With that length, the cut to 10 s can be
        // measured, and with the tone, the dropped audio can be seen. The process must exit with 0
        // before the test goes on.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=360x640:r=30:d=12",
                "-f", "lavfi", "-i", "sine=d=12", "-c:v", "libx264", "-preset", "ultrafast", "-c:a", "aac", src.getPath())
                .inheritIO().start().waitFor());
        String dest = dir + "/cinemaRes/format_selected_video.mp4";
        // Passes 640 / 360f, the source's height divided by its width (about 1.78).
        assertTrue(FfmpegUtil.CropAndCutVideoTo10s(src.getPath(), dest, 1, 640 / 360f, false));

        Movie movie = MovieCreator.build(dest);
        // One track only: the sine audio of the source was not carried over.
        assertEquals(1, movie.getTracks().size());
        Track video = movie.getTracks().get(0);
        assertEquals("vide", video.getHandler());
        assertEquals(480, (int) video.getTrackMetaData().getWidth());
        assertEquals(360, (int) video.getTrackMetaData().getHeight());
        // Seconds are the track duration divided by its timescale, within 0.1 s of 10.
        assertEquals(10.0, video.getDuration() / (double) video.getTrackMetaData().getTimescale(), 0.1);

        assertFalse(FfmpegUtil.formatToMp4(dir + "/missing.mp4", dir + "/out.mp4", false, -1));
    }
}
