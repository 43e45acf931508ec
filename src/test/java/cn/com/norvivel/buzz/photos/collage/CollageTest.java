/*
 * Drives the collage screens end to end under Robolectric: the template picker, photo selection
 * with its slot strip, the collage screen, and the crop screen. A class-wide TestServer serves
 * downloadable template packages. Its static helpers write test pictures, register them as album
 * media, and let a test wait on conditions that settle after the triggering call. Each test starts
 * an activity with intents built from CollageTemplateTest.builtIn, drives it through clicks and
 * raw MotionEvents, and answers its outgoing intents with receiveResult to stand in for the screen
 * it opened. Time-based gestures are driven by advancing the main looper clock between events.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.photos.activity.DownloadActivity;
import cn.com.norvivel.buzz.photos.activity.PhotoCutActivity;
import cn.com.norvivel.buzz.photos.activity.PhotosShareActivity;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.widgets.PhotosSelectListView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static cn.com.norvivel.buzz.TestServer.media;
import static cn.com.norvivel.buzz.TestServer.picture;
import static cn.com.norvivel.buzz.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Collage: choose a template, fill its slots, compose, save and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollageTest {
    /**
     * One server instance is shared by every test in the class; its base URL is where the template
     * zip is fetched from.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    /**
     * Returns the resource id the view's drawable was created from, read through its Robolectric
     * shadow, so a test can tell which icon is shown.
     */
    static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickerShowsBuiltInAndDownloadedTemplatesAndOpensPhotoSelection() throws Exception {
        // The four built-in templates fill the strip first; child 4 is the next item, which is
        // expected to end up showing the "more" icon.
        CollageTemplateSelectActivity a = Robolectric.buildActivity(CollageTemplateSelectActivity.class).setup().get();
        final TextView count = a.findViewById(R.id.mTemplatesCountTv);
        LinearLayout strip = a.findViewById(R.id.mTemplatesLayout);
        assertEquals("4", count.getText().toString());
        final ImageView more = (ImageView) strip.getChildAt(4);
        // The icon may be set after setup returns, so the test waits for it instead of asserting
        // at once.
        until(() -> drawableRes(more) == R.drawable.ic_more_new);

        // Tapping "more" opens the download screen for collage templates and stores a last-update
        // time for that type.
        more.performClick();
        Intent download = shadowOf(a).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(Material.Type.COLLAGE_TEMPLATE, download.getSerializableExtra("extra_input_type"));
        assertNotNull(PreferencesUtils.getLastLatestUpdateTime(a, Material.Type.COLLAGE_TEMPLATE));

        // the download screen hands back the folder of a package it unzipped from the server
        File zip = new File(a.getExternalFilesDir(null), "download_materials/collage_templates/collage_template_1.zip");
        // The zip is written under the app's download_materials folder, the same place the
        // broken-download test later builds its folders by hand.
        zip.getParentFile().mkdirs();
        try (InputStream in = new URL(server.get().baseUrl() + "/materials/collage_template_1.zip").openStream()) {
            // Files.copy without REPLACE_EXISTING fails if the file is already there, which is why
            // the zip is deleted again after unzipping.
            Files.copy(in, zip.toPath());
        }
        // Unzipping next to the archive gives a folder named like the zip without ".zip", and that
        // folder path is what gets handed back.
        FileUtil.unZipFile(null, zip.getPath());
        zip.delete();
        shadowOf(a).receiveResult(download, Activity.RESULT_OK, new Intent()
                .putExtra("extra_output_type", Material.Type.COLLAGE_TEMPLATE)
                .putExtra("extra_output_downloaded_paths", new String[]{zip.getPath().replace(".zip", "")}));
        // The count goes from 4 to 6, so this one package adds two templates to the strip.
        until(() -> "6".equals(count.getText().toString()));
        assertNotNull(((ImageView) strip.getChildAt(5)).getDrawable());

        // Tapping the downloaded entry opens photo selection with the parcelled template: two
        // slots, and a folder path inside the unzipped package.
        strip.getChildAt(5).performClick();
        Intent select = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotosSelectActivity.class.getName(), select.getComponent().getClassName());
        CollageTemplate template = select.getParcelableExtra("input_template");
        assertEquals(2, template.getImageCount());
        assertTrue(template.getDirPath().endsWith("collage_template_1"));
    }

    /**
     * Sends one touch at x, with y fixed at 20 inside the slot strip. Passing the same downTime to
     * DOWN, MOVE and UP makes them one gesture; the event is recycled once it has been dispatched.
     */
    static void touch(View view, int action, float x, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 20, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Template 0 is used here, and it has at least two slots, since two photos fill it.
     */
    @Test
    public void slotsFillFromTheAlbumsReorderCropAndGoSquareToTheCollage() throws Exception {
        final String wide = picture("wide.png", 1000, 800, Color.RED);
        final String square = picture("square.png", 200, 200, Color.BLUE);
        String cut = picture("cut.png", 300, 300, Color.GREEN);
        // Only the wide and square pictures are registered, so the album shows one folder with two
        // photos; the cut picture exists only as a crop result.
        media(wide, square);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotosSelectActivity.class)
                .putExtra("input_template", CollageTemplateTest.builtIn(0));
        ActivityController<PhotosSelectActivity> controller = Robolectric.buildActivity(PhotosSelectActivity.class, in).setup();
        PhotosSelectActivity a = controller.get();
        PhotosSelectListView slots = a.findViewById(R.id.chooseListView);
        // Before any photo is picked, the first slot carries the selected stroke, marking it as
        // the next slot to fill.
        assertEquals(R.drawable.photos_video_selection_item_stroke_selected, shadowOf(slots.getChildAt(0)
                .findViewById(R.id.photos_video_selection_item_stroke).getBackground()).getCreatedFromResId());
        final ListView folders = a.findViewById(R.id.lv_photofolder);
        // The folder list fills in later, so the test waits for exactly one album.
        until(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 1);
        folders.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        GridView grid = a.findViewById(R.id.gv_photos);
        // The two grid taps fill slots 0 and 1 in order, wide then square, and the make button
        // shows the filled count.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        Button make = a.findViewById(R.id.makeBtn);
        assertEquals("2", make.getText().toString());
        ShadowLooper.idleMainLooper();

        // hold the first slot, then drag it one slot right: the two photos change places
        int slot = slots.getChildAt(0).getWidth();
        long down = SystemClock.uptimeMillis();
        touch(slots, MotionEvent.ACTION_DOWN, slot / 2f, down);
        // The looper is advanced so that delayed touch handling posted on DOWN can run before the
        // move arrives.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        touch(slots, MotionEvent.ACTION_MOVE, slot * 1.5f, down);
        touch(slots, MotionEvent.ACTION_UP, slot * 1.5f, down);
        // After the drop, slot 0 holds the square photo and slot 1 the wide one.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        // a long press on the first slot (now the square photo) crops it
        down = SystemClock.uptimeMillis();
        touch(slots, MotionEvent.ACTION_DOWN, slot / 2f, down);
        // Holding for 600 ms before lifting turns the touch into a long press, which opens the
        // crop screen for that slot's photo.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        touch(slots, MotionEvent.ACTION_UP, slot / 2f, down);
        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoCutActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(square, crop.getStringExtra("input_picture_path"));
        // The crop answer replaces the photo in place, so the filled count stays at 2.
        shadowOf(a).receiveResult(crop, PhotoCutActivity.RESULT_FROM_PHOTO_CUT, new Intent().putExtra("picture_path", cut));
        assertEquals("2", make.getText().toString());

        make.performClick();
        // The collage screen is started after work that may finish later, so the test waits until
        // an activity start is queued.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent collage = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoCollageActivity.class.getName(), collage.getComponent().getClassName());
        String[] paths = collage.getStringArrayExtra("output_selected_photo_paths");
        // The cropped 300x300 picture is already square and is passed through unchanged.
        assertEquals(cut, paths[0]);
        // The 1000x800 wide photo is not square, so a new square file under collage_images is
        // written for it. Its corner pixel is still red, which shows the file holds the photo's
        // own content.
        Bitmap processed = BitmapFactory.decodeFile(paths[1]);
        assertTrue(paths[1].contains("/collage_images/"));
        assertEquals(processed.getWidth(), processed.getHeight());
        assertEquals(Color.RED, processed.getPixel(5, 5));

        // a double tap empties a slot
        down = SystemClock.uptimeMillis();
        touch(slots, MotionEvent.ACTION_DOWN, slot * 1.5f, down);
        touch(slots, MotionEvent.ACTION_UP, slot * 1.5f, down);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        down = SystemClock.uptimeMillis();
        touch(slots, MotionEvent.ACTION_DOWN, slot * 1.5f, down);
        touch(slots, MotionEvent.ACTION_UP, slot * 1.5f, down);
        assertEquals("1", make.getText().toString());
        // The next grid tap fills the emptied slot 1 again, which then shows its delete button.
        grid.performItemClick(null, 0, 0);
        assertEquals("2", make.getText().toString());
        assertEquals(View.VISIBLE, slots.getChildAt(1).findViewById(R.id.photos_video_selection_itemDelBtn).getVisibility());

        // the collage screen answers with another template: the slots follow it and keep the photos
        shadowOf(a).receiveResult(collage, Activity.RESULT_OK, new Intent()
                .putExtra("input_template", CollageTemplateTest.builtIn(3)).putExtra("input_selected_photo_paths", paths));
        assertEquals(4, slots.getChildCount());
        assertEquals("2", make.getText().toString());
        // Pausing at the end runs the activity's pause path with two photos still in the slots.
        controller.pause();
    }

    @Test
    public void collageShowsEachPhotoInItsSlotUnderTheFrameSavesSharesAndSwitchesTemplate() throws Exception {
        // Template 2 has three slots, and each gets its own solid colour so the drawn result shows
        // which photo landed where.
        String[] photos = {picture("r.png", 300, 300, Color.RED), picture("g.png", 300, 300, Color.GREEN),
                picture("b.png", 300, 300, Color.BLUE)};
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoCollageActivity.class)
                .putExtra("output_template", CollageTemplateTest.builtIn(2))
                .putExtra("output_selected_photo_paths", photos);
        PhotoCollageActivity a = Robolectric.buildActivity(PhotoCollageActivity.class, in).setup().get();
        // Slot views are added after a delay, so the looper is advanced 300 ms before the group is
        // read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        CollageViewGroup group = a.findViewById(R.id.mCollageViewGroup);
        // Four children for three photos: child 0 is a shape slot view, and the group holds one
        // child more than there are photos.
        assertEquals(4, group.getChildCount());
        assertTrue(group.getChildAt(0) instanceof CustomShapeOperaleImageView);

        // the frame is 400 px wide and the slots are given in its pixels
        float scale = group.getWidth() / 400f;
        Bitmap shown = Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(shown));
        // (200,200) lies inside the top triangle (200,12),(388,300),(12,300), whose edges at y=200
        // are near x=77 and x=323, so it shows the red first photo.
        assertEquals(Color.RED, shown.getPixel((int) (200 * scale), (int) (200 * scale)));
        // The green and blue points are below y=300, which puts them under the triangle, in the
        // second and third slots.
        assertEquals(Color.GREEN, shown.getPixel((int) (100 * scale), (int) (380 * scale)));
        assertEquals(Color.BLUE, shown.getPixel((int) (300 * scale), (int) (380 * scale)));
        // At y=60 the triangle's left edge is near x=169, so (40,60) is outside it and is expected
        // to show the fixed colour asserted here.
        assertEquals(0xFFC8E6C9, shown.getPixel((int) (40 * scale), (int) (60 * scale)));

        a.findViewById(R.id.mSaveShareLayout).performClick();
        // The save first shows a progress dialog, so the wait skips it and holds until a different
        // alert is the latest one.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotosShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(share.getStringExtra("path")).length() > 0);

        LinearLayout strip = a.findViewById(R.id.mTemplatesLayout);
        // Picking another template from this screen's strip ends it with RESULT_OK and hands the
        // chosen template back to the caller.
        strip.getChildAt(0).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        CollageTemplate chosen = shadowOf(a).getResultIntent().getParcelableExtra("input_template");
        assertEquals(2, chosen.getImageCount());
    }

    @Test
    public void pickerCollagesWhatThePhotoSelectionHandsBackAlsoBeforeItsFirstLayout() throws Exception {
        String[] photos = {picture("p1.png", 300, 300, Color.RED), picture("p2.png", 300, 300, Color.GREEN)};
        ActivityController<CollageTemplateSelectActivity> controller = Robolectric.buildActivity(CollageTemplateSelectActivity.class).setup();
        CollageTemplateSelectActivity a = controller.get();
        ((LinearLayout) a.findViewById(R.id.mTemplatesLayout)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult select = shadowOf(a).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("output_selected_photo_paths", photos)
                .putExtra("output_template", (CollageTemplate) select.intent.getParcelableExtra("input_template"));
        shadowOf(a).receiveResult(select.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // Two photos give three children in the collage group.
        assertEquals(3, ((CollageViewGroup) a.findViewById(R.id.mCollageViewGroup)).getChildCount());

        // the picker was destroyed in the background: the result arrives before its first layout
        Bundle saved = new Bundle();
        // The picker is torn down and rebuilt from its saved state, and the result is delivered
        // before resume. This means it arrives before the view has had its first layout.
        controller.pause().stop().saveInstanceState(saved).destroy();
        controller = Robolectric.buildActivity(CollageTemplateSelectActivity.class).create(saved).start().postCreate(saved);
        shadowOf(controller.get()).callOnActivityResult(select.requestCode, Activity.RESULT_OK, result);
        controller.resume().visible();
        ShadowLooper.idleMainLooper();
        CollageViewGroup group = controller.get().findViewById(R.id.mCollageViewGroup);
        assertEquals(3, group.getChildCount());
        // Even without a prior layout there are still three children, and the last one is not a
        // shape slot view.
        assertFalse(group.getChildAt(2) instanceof CustomShapeOperaleImageView);
        Bitmap shown = Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(shown));
        // The red first photo is visible in the middle of the top half of the group.
        assertEquals(Color.RED, shown.getPixel(group.getWidth() / 2, group.getHeight() / 4));
    }

    /**
     * Taps the last strip item, which is expected to be "more", and answers the download screen
     * with the given folders as if they had just been downloaded.
     */
    static void handBackDownloads(Activity a, String... seriesDirs) {
        LinearLayout strip = a.findViewById(R.id.mTemplatesLayout);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("extra_output_type", Material.Type.COLLAGE_TEMPLATE).putExtra("extra_output_downloaded_paths", seriesDirs));
    }

    @Test
    public void bothTemplateStripsLoadTheSeriesAfterABrokenDownload() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoCollageActivity.class)
                .putExtra("output_template", CollageTemplateTest.builtIn(0));
        // Both screens use the same external files folder, so the folders built below are seen by
        // each of them.
        Activity[] screens = {Robolectric.buildActivity(CollageTemplateSelectActivity.class).setup().get(),
                Robolectric.buildActivity(PhotoCollageActivity.class, in).setup().get()};
        File dir = new File(screens[0].getExternalFilesDir(null), "download_materials/collage_templates");
        // Three kinds of handed-back path: a leftover zip that is not a folder, a folder with no
        // config file, and a series folder whose config holds one template with no slots.
        File noConfig = new File(dir, "no_config");
        File series = new File(dir, "series");
        noConfig.mkdirs();
        series.mkdirs();
        Files.write(new File(dir, "left_over.zip").toPath(), new byte[]{1});
        Files.write(new File(series, "jigsawpuzzle_config.json").toPath(),
                "[{\"coverImage\":\"frame.png\",\"imageCount\":0,\"ImagePhotosArr\":[]}]".getBytes());
        for (Activity a : screens) {
            final TextView count = a.findViewById(R.id.mTemplatesCountTv);
            assertEquals("4", count.getText().toString());
            handBackDownloads(a, dir + "/left_over.zip", noConfig.getPath(), series.getPath());
            // Each count goes from 4 to 5, so only the series template is added. The zip and the
            // folder without a config add nothing and do not stop the series from loading.
            until(() -> "5".equals(count.getText().toString()));
        }
    }

    /**
     * Sends a down and an up at the same point with the same time, and returns whether the view
     * took the down.
     */
    static boolean press(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        boolean taken = view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        return taken;
    }

    @Test
    public void aSlotTakesTheTouchesOfTheShapeItShows() throws Exception {
        String photo = picture("t.png", 300, 300, Color.RED);
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoCollageActivity.class)
                .putExtra("output_template", CollageTemplateTest.builtIn(2))
                .putExtra("output_selected_photo_paths", new String[]{photo, photo, photo});
        PhotoCollageActivity a = Robolectric.buildActivity(PhotoCollageActivity.class, in).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        CollageViewGroup group = a.findViewById(R.id.mCollageViewGroup);
        float scale = group.getWidth() / 400f;
        // the top slot is the triangle (200,12) (388,300) (12,300) of the 400 px frame
        assertTrue(press(group, 130 * scale, 140 * scale));
        assertFalse(press(group, 290 * scale, 140 * scale));
    }

    @Test
    public void cropKeepsTheSquareUnderTheFrameAndAnswersWithItsPath() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PhotoCutActivity.class)
                .putExtra("input_picture_path", picture("crop.png", 600, 300, Color.RED));
        PhotoCutActivity a = Robolectric.buildActivity(PhotoCutActivity.class, in).setup().get();
        ShadowLooper.idleMainLooper();
        // The cut button ends the screen at once with the crop result code and the path of the
        // written picture.
        a.findViewById(R.id.bt_cut).performClick();
        assertEquals(PhotoCutActivity.RESULT_FROM_PHOTO_CUT, shadowOf(a).getResultCode());
        Bitmap cut = BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("picture_path"));
        assertEquals(cut.getWidth(), cut.getHeight());
        // The cut picture is square and red at its centre, so it comes from inside the red
        // picture.
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 2, cut.getHeight() / 2));
    }
}
