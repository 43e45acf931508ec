/*
 * Exercises the screen that fills a template's slots. Photos arrive as camera results, and the
 * last slot of TEMPLATE2 takes a video from a media-store provider registered under the "media"
 * authority. A long press on that slot opens the cut screen, and the make button writes the slots'
 * files before starting the film screen. The shared state lives in CinemaResources: setUp clears
 * it, and the assertions read its images, videoInfo and musicInfo. video() has the host's ffmpeg
 * write real clips and, through describeVideo, registers their length and size with the shadow
 * metadata retriever, while touch and centreOf press a slot by its horizontal centre.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.AlbumInfo;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.fragment.create.VideoGridFragment;
import cn.com.norvivel.buzz.fragment.create.VideosAlbumFragment;
import cn.com.norvivel.buzz.widgets.ChooseListView;

import static cn.com.norvivel.buzz.cinema.activity.MicrofilmMakingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Film slots: fill a template's slots (camera photos, a recorded video cut to 10 s) and make the film's resources. */
@RunWith(RobolectricTestRunner.class)
public class PhotosVideoSelectionTest {

    /** What the device's decoder reports for a video file (read from the file itself). */
    static void describeVideo(String path) throws Exception {
        // The handler "vide" marks a video track, and the last such track is kept; a file with no
        // video track leaves this null, and the next line then throws.
        Track video = null;
        for (Track t : MovieCreator.build(path).getTracks()) {
            if ("vide".equals(t.getHandler())) {
                video = t;
            }
        }
        // Multiplying before dividing keeps millisecond precision in long arithmetic; for example,
        // 12 s at a timescale of 30000 is 360000 units, and 360000 * 1000 / 30000 = 12000.
        long ms = video.getDuration() * 1000 / video.getTrackMetaData().getTimescale();
        // The shadow retriever answers only for registered paths, so the values read from the file
        // are stored under its path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        // The track header gives the width and height as doubles; they are cast to int and stored
        // as text.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + (int) video.getTrackMetaData().getWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + (int) video.getTrackMetaData().getHeight());
    }

    static void touch(View v, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event's down time and event time are the same instant, and y is the view's vertical
        // middle; the metaState of 0 means that no modifier keys are held.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, v.getHeight() / 2f, 0));
    }

    static float centreOf(ChooseListView list, int index) {
        View child = list.getChildAt(index);
        // The midpoint of the child's left and right edges, in the list's own coordinates, which
        // is where touch() presses.
        return (child.getLeft() + child.getRight()) / 2f;
    }

    /** The device's media store: the videos it lists, all in one album. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * The test sets this before the screen queries the provider, and a query lists whatever
         * paths it holds at that moment.
         */
        static String[] videos = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor always has exactly the columns asked for; a query whose path lacks
            // "/video/", such as one for images, gets an empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; uri.getPath().contains("/video/") && i < videos.length; i++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    // _id is the 1-based position and _data the file path, while every other
                    // requested column reads "Camera". So every video lands in one album named
                    // Camera, as the album count and title checks expect.
                    row[k] = "_id".equals(projection[k]) ? (Object) (i + 1) : "_data".equals(projection[k]) ? videos[i] : "Camera";
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so queries reach it.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    static File video(String name, int seconds) throws Exception {
        // Any missing parent folder is created first, since ffmpeg does not create one.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        f.getParentFile().mkdirs();
        // The host must have ffmpeg; this writes a 640x360, 30 fps test pattern of the given
        // length, and any exit code other than 0 fails the test.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=640x360:r=30:d=" + seconds,
                "-c:v", "libx264", "-preset", "ultrafast", f.getPath()).inheritIO().start().waitFor());
        describeVideo(f.getPath());
        return f;
    }

    @Before
    public void setUp() {
        CinemaResources.clear();
        // Under the "media" authority, content URIs for the media store resolve to DeviceMedia for
        // the rest of the test.
        Robolectric.setupContentProvider(DeviceMedia.class, "media");
    }

    @Test
    public void fillSlotsCutVideoAndMake() throws Exception {
        // the template chooser sends the user to the selection for a template without photos
        MicrofilmMakingActivity making = Robolectric.buildActivity(MicrofilmMakingActivity.class).setup().get();
        ((LinearLayout) making.findViewById(R.id.templatesLayout)).getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message's "[]" placeholder is filled with 5, the number of photos the chosen
        // template needs.
        assertEquals(making.getString(R.string.more_photos_needed).replace("[]", "5"), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent toSelection = shadowOf(making).getNextStartedActivity();
        assertEquals(Template.TEMPLATE2, toSelection.getSerializableExtra("template"));

        PhotosVideoSelectionActivity selection = Robolectric.buildActivity(PhotosVideoSelectionActivity.class, toSelection).setup().visible().get();
        waitFor(() -> CinemaResources.musicInfo.getPath() != null);
        ChooseListView slots = (ChooseListView) selection.findViewById(R.id.chooseListView);
        // Six slots, five for photos and the sixth for the video, which is index 5 in the steps
        // below.
        assertEquals(6, slots.getChildCount());
        // an album from the album list (the device has none: an empty one), then the camera fills the slots
        AlbumInfo album = new AlbumInfo();
        album.setName_album("DCIM");
        selection.onPhotosFolderClick(album);
        // Advances the main looper by one second, so that work posted with a delay also runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < 5; i++) {
            File photo = new File(selection.getExternalFilesDir(null), "camera/p" + i + ".png");
            photo.getParentFile().mkdirs();
            Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.BLUE);
            FileOutputStream out = new FileOutputStream(photo);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            selection.findViewById(R.id.title_rightLayout).performClick();
            Intent camera = shadowOf(selection).getNextStartedActivityForResult().intent;
            assertTrue(camera.getBooleanExtra("to_take_picture", false));
            // Result code 3 with a picture_path fills the current slot with that photo.
            shadowOf(selection).receiveResult(camera, 3, new Intent().putExtra("picture_path", photo.getPath()));
        }
        // After five photos the current position has moved to 5, the video slot.
        assertEquals(5, slots.getCurPosition());

        // the last slot takes a video of 12 s from the device's video albums (a short one is refused)
        File clip = video("camera/clip.mp4", 12);
        File shortClip = video("camera/short.mp4", 4);
        // The short clip is listed first, so grid item 0 is the 4 s clip and item 1 is the 12 s
        // clip.
        DeviceMedia.videos = new String[]{shortClip.getPath(), clip.getPath()};
        // Backing out of the grid for the current video slot shows the video album list, which
        // fills asynchronously from DeviceMedia.
        selection.onBackPressed();
        ShadowLooper.idleMainLooper();
        ListView albums = null;
        for (Fragment f : selection.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideosAlbumFragment) {
                albums = (ListView) f.getView().findViewById(R.id.lv_photofolder);
            }
        }
        final ListView videoAlbums = albums;
        // Both clips report the album "Camera", so the list must settle at exactly one album.
        waitFor(() -> videoAlbums.getAdapter() != null && videoAlbums.getAdapter().getCount() == 1);
        albums.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        GridView grid = null;
        for (Fragment f : selection.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoGridFragment) {
                grid = (GridView) f.getView().findViewById(R.id.gv_photos);
            }
        }
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        // A clip shorter than 10 s is refused with this toast, and the slot keeps nothing.
        assertEquals(selection.getString(R.string.video_length_less_than_10s), ShadowToast.getTextOfLatestToast());
        grid.performItemClick(null, 1, 1);
        assertEquals(clip.getPath(), CinemaResources.videoInfo.getPath());

        // a long press on the video slot opens the cut: 10 s from the 2nd second, cropped to 4:3
        touch(slots, MotionEvent.ACTION_DOWN, centreOf(slots, 5));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(slots, MotionEvent.ACTION_UP, centreOf(slots, 5));
        Intent toCut = shadowOf(selection).getNextStartedActivityForResult().intent;
        assertEquals(VideoCutActivity.class.getName(), toCut.getComponent().getClassName());
        final VideoCutActivity cut = Robolectric.buildActivity(VideoCutActivity.class, toCut).setup().get();
        SeekBar start = (SeekBar) cut.findViewById(R.id.video_edit_seekbar);
        // For the 12 s clip and a 10 s cut, there are 12 - 10 = 2 possible start seconds, so the
        // seek bar's maximum is 2.
        assertEquals(2, start.getMax());
        // Progress 2 starts the cut at 2 s, so it covers 2 s to 12 s.
        start.setProgress(2);
        cut.findViewById(R.id.video_edit_okBtn).performClick();
        waitFor(() -> cut.isFinishing());
        String formatted = selection.getExternalFilesDir(null) + "/cinemaRes/format_selected_video.mp4";
        // The cut screen's output is a new file, so its metadata is registered before the
        // selection screen reads it back.
        describeVideo(formatted);
        // The result carries no data, so the selection screen learns the new path some other way;
        // the next assertion checks that it does.
        shadowOf(selection).receiveResult(toCut, shadowOf(cut).getResultCode(), null);
        assertEquals(formatted, CinemaResources.videoInfo.getPath());
        // Cropping 640x360 to 4:3 keeps the height of 360 and narrows the width to 360 * 4 / 3 =
        // 480.
        assertEquals(360, CinemaResources.videoInfo.getHeight());
        // Allows 100 ms either side of 10 s, since the cut lands on frame boundaries.
        assertEquals(10000, MovieCreatorDuration.of(formatted), 100);

        // make: the photos become squares of 480, then the film screen opens with the 45 s music
        final PhotosVideoSelectionActivity s = selection;
        // Clears the queue of screens started so far, so that the next started screen is the one
        // opened by make.
        while (shadowOf(s).getNextStartedActivity() != null) {
            // the screens opened so far
        }
        selection.findViewById(R.id.makeBtn).performClick();
        waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals(MicrofilmMakingActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        for (int i = 0; i < 5; i++) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(CinemaResources.images[i].getPath(), o);
            // With inJustDecodeBounds set, only the size is read; each photo must come out square,
            // at most 480 on a side and under cinemaRes.
            assertEquals(o.outWidth, o.outHeight);
            assertTrue(o.outWidth <= 480 && CinemaResources.images[i].getPath().contains("/cinemaRes/"));
        }
        assertTrue(CinemaResources.musicInfo.getPath().endsWith("/template_musics_45s/birthday.mp4"));
    }

    @Test
    public void backFromTheAlbumsRestoresTheFormerSelection() throws Exception {
        // Reuses the other test's setup: it clears the resources, sets the user id and the
        // recording path, and gives every media player a length of 4000 ms.
        new MicrofilmMakingTest().setUp();
        MicrofilmMakingActivity making = Robolectric.buildActivity(MicrofilmMakingActivity.class).create().get();
        MicrofilmMakingTest.select(making, Template.TEMPLATE1);
        // Remembers the first slot of the TEMPLATE1 selection so that the check after leaving can
        // compare against it.
        String first = CinemaResources.images[0].getPath();

        Intent intent = new Intent(making, PhotosVideoSelectionActivity.class).putExtra("template", Template.TEMPLATE2);
        PhotosVideoSelectionActivity selection = Robolectric.buildActivity(PhotosVideoSelectionActivity.class, intent).setup().visible().get();
        selection.onPhotosFolderClick(new AlbumInfo());
        ShadowLooper.idleMainLooper();
        selection.findViewById(R.id.title_rightLayout).performClick();
        Intent camera = shadowOf(selection).getNextStartedActivityForResult().intent;
        // The path with ".new" added differs from the first selection's path, so the checks after
        // leaving can tell a restored selection from a kept one.
        shadowOf(selection).receiveResult(camera, 3, new Intent().putExtra("picture_path", MicrofilmMakingTest.photos(1)[0] + ".new"));
        // Filling a slot here has already switched the shared template to TEMPLATE2.
        assertEquals(Template.TEMPLATE2, CinemaResources.getCurTemplate());

        selection.onBackPressed(); // to the albums
        ShadowLooper.idleMainLooper();
        // The second back press leaves the screen, and the shared state must return to TEMPLATE1
        // with its former first image and all six entries.
        selection.onBackPressed(); // leaves: the selection made here is dropped
        assertEquals(Template.TEMPLATE1, CinemaResources.getCurTemplate());
        assertEquals(first, CinemaResources.images[0].getPath());
        assertEquals(6, CinemaResources.images.length);
        // Reads started screens until the film screen appears; if none is left, next is null and
        // the test fails with a NullPointerException.
        while (true) {
            Intent next = shadowOf(selection).getNextStartedActivity();
            if (next.getComponent().getClassName().equals(MicrofilmMakingActivity.class.getName())) {
                break;
            }
        }
    }

    @Test
    public void aSlotEmptiedAndFilledAgainCanBeEmptiedAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosVideoSelectionActivity.class).putExtra("template", Template.TEMPLATE2);
        PhotosVideoSelectionActivity selection = Robolectric.buildActivity(PhotosVideoSelectionActivity.class, intent).setup().visible().get();
        selection.onPhotosFolderClick(new AlbumInfo());
        ShadowLooper.idleMainLooper();
        ChooseListView slots = (ChooseListView) selection.findViewById(R.id.chooseListView);
        // The delete button of slot 0 is looked up once and used in both rounds.
        View delete = slots.getChildAt(0).findViewById(R.id.photos_video_selection_itemDelBtn);
        for (int i = 0; i < 2; i++) {
            selection.findViewById(R.id.title_rightLayout).performClick();
            Intent camera = shadowOf(selection).getNextStartedActivityForResult().intent;
            shadowOf(selection).receiveResult(camera, 3, new Intent().putExtra("picture_path", MicrofilmMakingTest.photos(1)[0]));
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.performClick();
            // The make button shows the count of filled slots, and this count is back to 0 after
            // the delete.
            assertEquals("0", ((TextView) selection.findViewById(R.id.makeBtn)).getText().toString());
            // the emptied slot is chosen again
            touch(slots, MotionEvent.ACTION_DOWN, centreOf(slots, 0));
            touch(slots, MotionEvent.ACTION_UP, centreOf(slots, 0));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // A tap, followed by one second of looper time, makes slot 0 current again, so the
            // second round fills and empties the same slot.
            assertEquals(0, slots.getCurPosition());
        }
    }

    @Test
    public void aVideoTheCutFailsOnIsKeptAndTheFilmGoesOn() throws Exception {
        new MicrofilmMakingTest().setUp();
        MicrofilmMakingActivity making = Robolectric.buildActivity(MicrofilmMakingActivity.class).create().get();
        MicrofilmMakingTest.select(making, Template.TEMPLATE2);
        // the video slot holds a clip whose file lost its end after the album read it, which the cut fails on
        File clip = video("camera/clip.mp4", 12);
        try (RandomAccessFile file = new RandomAccessFile(clip, "rw")) {
            // Cuts the clip to half its length, so its end is missing while its path still points
            // to a file.
            file.setLength(clip.length() / 2);
        }
        // Set directly, as if an earlier album read had accepted the clip before it was cut short.
        CinemaResources.videoInfo.setPath(clip.getPath());

        Intent intent = new Intent(making, PhotosVideoSelectionActivity.class).putExtra("template", Template.TEMPLATE2);
        final PhotosVideoSelectionActivity selection = Robolectric.buildActivity(PhotosVideoSelectionActivity.class, intent).setup().visible().get();
        selection.findViewById(R.id.makeBtn).performClick();
        waitFor(() -> shadowOf(selection).peekNextStartedActivity() != null);
        assertEquals(MicrofilmMakingActivity.class.getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
        // The cut fails and shows this toast, yet the film screen still starts and the slot keeps
        // the original path.
        assertEquals(selection.getString(R.string.video_format_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(clip.getPath(), CinemaResources.videoInfo.getPath());
    }

    @Test
    public void theVideoAlbumsComeBackWhenTheScreenIsMadeAgain() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "turn.mp4");
        // A one-byte file is enough here, since only the path is listed and the clip is never
        // decoded.
        Files.write(clip.toPath(), new byte[]{1});
        DeviceMedia.videos = new String[]{clip.getPath()};
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosVideoSelectionActivity.class).putExtra("template", Template.TEMPLATE2);
        ActivityController<PhotosVideoSelectionActivity> c = Robolectric.buildActivity(PhotosVideoSelectionActivity.class, intent).setup().visible();
        ((ChooseListView) c.get().findViewById(R.id.chooseListView)).setCurPosition(5); // the video slot: all videos
        // Waits until two fragments are attached, which includes the video list for the slot.
        waitFor(() -> c.get().getSupportFragmentManager().getFragments().size() == 2);
        c.get().onBackPressed(); // the video albums
        ShadowLooper.idleMainLooper();
        // recreate destroys the activity and builds a new one from its saved state, as happens
        // when the phone is turned.
        c.recreate(); // the phone is turned
        // The album list is looked up again in the rebuilt activity, because the views found
        // before belong to the destroyed one.
        final ListView albums = (ListView) c.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideosAlbumFragment).findFirst().get().getView().findViewById(R.id.lv_photofolder);
        waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1);
        albums.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        // Opening the album shows its name, which DeviceMedia gives as "Camera".
        assertEquals("Camera", ((TextView) c.get().findViewById(R.id.titleTv)).getText().toString());
    }

    /** The video track's length in ms. */
    static class MovieCreatorDuration {
        /**
         * Returns the first video track's length in milliseconds, using the same formula as
         * describeVideo, or 0 when the file has no video track.
         */
        static long of(String path) throws Exception {
            for (Track t : MovieCreator.build(path).getTracks()) {
                if ("vide".equals(t.getHandler())) {
                    return t.getDuration() * 1000 / t.getTrackMetaData().getTimescale();
                }
            }
            return 0;
        }
    }
}
