/*
 * Robolectric tests that drive the photo screens from start to end against one local test server:
 * picking a photo from the grid or the albums, applying a lookup filter, editing with frames, text
 * and stickers, saving and sharing with an upload, downloading material packages, and tagging.
 * Each test builds an activity with setup(), acts on views by id, and reads the next started
 * intent from the shadow to see where control goes. Results from called screens are fed back with
 * receiveResult. Asynchronous work is awaited by polling a condition with until. Native graphics
 * mode lets the filter tests read real pixel values from bitmaps.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import buzzserver.BuzzServer;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.activity.ImageAddTextActivity;
import cn.com.norvivel.buzz.activity.LoginActivity;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.entity.PhotoListItem;
import cn.com.norvivel.buzz.entity.PhotosDBEntity;
import cn.com.norvivel.buzz.tagview.TagView;
import cn.com.norvivel.buzz.widgets.datepicker.WheelView;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.photos.CacheBitmapActivity;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.widgets.DoubleTouchView;
import cn.com.norvivel.buzz.widgets.ImageAddTextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static cn.com.norvivel.buzz.TestServer.media;
import static cn.com.norvivel.buzz.TestServer.picture;
import static cn.com.norvivel.buzz.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo beautify: pick, filter, edit, save, share, download materials, tag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    /**
     * One server instance serves every test in the class. Tests that need a user log in with a
     * phone number used by no other test, and the member returned gives the user id for database
     * queries.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    /**
     * Takes the next intent the activity started from the shadow's queue, or null when none is
     * queued. Each call removes the intent it returns, so two calls read two different starts.
     */
    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The photo grid lists every media entry, including one whose file is missing. Tapping the
     * missing one starts nothing, and tapping the real one opens the filter with its path. Back
     * goes to the album screen, which lists one folder holding one picture that leads to the
     * filter.
     */
    @Test
    public void pickingAPhotoOpensTheFilterAndBackGoesToTheAlbums() throws Exception {
        // A 40 by 30 red image whose returned path is the only existing file among the media
        // entries.
        final String path = picture("p1.png", 40, 30, Color.RED);
        // Registers two media entries: one at a path that does not exist and the real picture. The
        // grid count of 2 below relies on both being listed.
        media("/nowhere/gone.png", path);
        PhotosAllActivity all = Robolectric.buildActivity(PhotosAllActivity.class).setup().get();
        GridView grid = all.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 0 is the missing file: assertNull below shows that no screen is started for it.
        grid.performItemClick(null, 0, 0);
        assertNull(next(all));
        grid.performItemClick(null, 1, 1);
        Intent filter = next(all);
        assertEquals(PhotosFilterActivity.class.getName(), filter.getComponent().getClassName());
        assertEquals(path, filter.getStringExtra(PhotosFilterActivity.EXTRA_INPUT_IMAGE_PATH));
        // Back from the all-photos grid starts the album screen and finishes this one.
        all.findViewById(R.id.photo_back).performClick();
        assertEquals(PhotosAlbumFragmentActivity.class.getName(), next(all).getComponent().getClassName());
        assertTrue(all.isFinishing());

        // the album screen: the albums, one album's pictures, a picture on to the filter
        final PhotosAlbumFragmentActivity albums = Robolectric.buildActivity(PhotosAlbumFragmentActivity.class).setup().get();
        // The folder list is filled asynchronously, so poll until its adapter exists and holds
        // exactly the one folder.
        until(() -> {
            ListView list = albums.findViewById(R.id.lv_photofolder);
            return list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });
        ListView list = albums.findViewById(R.id.lv_photofolder);
        // A row view built by the adapter is passed for position 0, rather than null as with the
        // grids.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Runs pending main-thread work so the album's picture grid is filled before it is read.
        ShadowLooper.idleMainLooper();
        GridView photos = albums.findViewById(R.id.gv_photos);
        assertEquals(1, photos.getAdapter().getCount());
        photos.performItemClick(null, 0, 0);
        assertEquals(path, next(albums).getStringExtra(PhotosFilterActivity.EXTRA_INPUT_IMAGE_PATH));
        // Back while one album's pictures are shown keeps the activity open, with the folder list
        // still present.
        albums.onBackPressed();
        assertTrue(albums.findViewById(R.id.lv_photofolder) != null && !albums.isFinishing());
    }

    /**
     * Choosing the second filter thumbnail recolours the shown photo. The next step hands the
     * photo to the editor and allows a cached beautified bitmap, and the editor shows a grey,
     * non-dark result.
     */
    @Test
    public void aLookupFilterRecoloursThePhotoThatGoesToTheEditor() throws Exception {
        // Colour 0xFF3080C0 has red 0x30 (48) and blue 0xC0 (192). The filter must bring these
        // within 2 of each other for the assertion below.
        Intent intent = new Intent().putExtra(PhotosFilterActivity.EXTRA_INPUT_IMAGE_PATH, picture("p2.png", 40, 30, 0xFF3080C0));
        final PhotosFilterActivity a = Robolectric.buildActivity(PhotosFilterActivity.class, intent).setup().get();
        final LinearLayout filters = a.findViewById(R.id.mFiltersLayout);
        // The filter strip is built asynchronously. Wait until it holds its 5 entries before
        // clicking index 1.
        until(() -> filters.getChildCount() == 5);
        filters.getChildAt(1).performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.mImageView)).getDrawable()).getBitmap();
        int p = shown.getPixel(5, 5);
        // Both ints widen to doubles, and the delta of 2 allows rounding in the filter's lookup.
        assertEquals(Color.red(p), Color.blue(p), 2);
        a.findViewById(R.id.mNextLayout).performClick();
        Intent editor = next(a);
        assertEquals(PhotosEditdActivity.class.getName(), editor.getComponent().getClassName());
        // The editor intent asks it to cache the beautified bitmap. Reading the intent's default
        // of false would make this fail.
        assertTrue(editor.getBooleanExtra(CacheBitmapActivity.EXTRA_ALLOW_CACHE_BEAUTIFIED_BITMAP, false));

        PhotosEditdActivity edit = Robolectric.buildActivity(PhotosEditdActivity.class, editor).setup().get();
        Bitmap photo = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.iv_show)).getDrawable()).getBitmap();
        p = photo.getPixel(5, 5);
        // In the editor the pixel must be grey (red, green and blue equal) and brighter than 60,
        // so a near-black result fails.
        assertTrue(Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p) && Color.red(p) > 60);
    }

    /**
     * Full editor path: a frame from a downloaded pack, a text sticker edited through the text
     * screen, an image sticker added and removed by its corner handle, then save, confirm and
     * share. The saved photo ends up as one database row for the member.
     */
    @Test
    public void theEditorPlacesFrameTextAndStickerThenSavesForSharing() throws Exception {
        // Logged in so the save below records a row for this member's userId.
        BuzzServer.Member m = server.login("13900000001");
        // Creates the pack folder first so picture can write frame.png inside it.
        File downloaded = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "download_materials/photo_frames/pack1");
        downloaded.mkdirs();
        picture("download_materials/photo_frames/pack1/frame.png", 40, 30, Color.BLUE);
        Intent intent = new Intent().putExtra(PhotosEditdActivity.EXTRA_INPUT_IMAGE_PATH, picture("p3.png", 40, 30, Color.GREEN));
        final PhotosEditdActivity a = Robolectric.buildActivity(PhotosEditdActivity.class, intent).setup().get();
        final LinearLayout frames = a.findViewById(R.id.imageFrameLayout);
        // The frame strip fills asynchronously to 22 entries. Entry 20 is clicked, and it must
        // turn the empty frame overlay into a drawable.
        until(() -> frames.getChildCount() == 22);
        ImageView frame = a.findViewById(R.id.image_frame);
        assertNull(frame.getDrawable());
        frames.getChildAt(20).performClick();
        assertNotNull(frame.getDrawable());
        // the server has newer stickers than were ever seen: the sticker button shows it
        until(() -> shadowOf(a.findViewById(R.id.bt_selectimage).getBackground()).getCreatedFromResId() == R.drawable.photos_editd_new_03);

        // The area that holds the photo and every added sticker. New stickers are appended, so the
        // last child is the newest.
        ViewGroup area = a.findViewById(R.id.relativeLayout1);
        a.findViewById(R.id.bt_selectText).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_add_text).getVisibility());
        assertTrue(area.getChildAt(area.getChildCount() - 1) instanceof ImageAddTextView);
        // Double-clicking the text sticker with its placeholder text starts the text screen, which
        // carries that text in EXTRA_TEXT.
        a.doubleClick((ImageAddTextView) area.getChildAt(area.getChildCount() - 1), "点击添加文字");
        Intent text = next(a);
        assertEquals("点击添加文字", text.getStringExtra(PhotosEditdActivity.EXTRA_TEXT));
        // RESULT_FIRST_USER is the code the text screen answers with. The editor copies the
        // returned text into the newest text sticker.
        shadowOf(a).receiveResult(text, Activity.RESULT_FIRST_USER, new Intent().putExtra(PhotosEditdActivity.EXTRA_TEXT, "你好"));
        assertEquals("你好", ((ImageAddTextView) area.getChildAt(area.getChildCount() - 1)).getText());
        // Confirming the text hides the text panel and shows the view with id ii.
        a.findViewById(R.id.iv_text_selected_submit).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ll_add_text).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ii).getVisibility());

        a.findViewById(R.id.bt_selectimage).performClick();
        Intent stickers = next(a);
        assertEquals(PhotosTigerIconActivity.class.getName(), stickers.getComponent().getClassName());
        shadowOf(a).receiveResult(stickers, Activity.RESULT_OK,
                new Intent().putExtra(PhotosEditdActivity.EXTRA_STICKER_URI, "drawable://" + R.drawable.tiger_select_05));
        View sticker = area.getChildAt(area.getChildCount() - 1);
        assertTrue(sticker instanceof DoubleTouchView);
        // its delete handle sits on the sticker's top left corner
        float corner = a.getResources().getDrawable(R.drawable.tiger_select_05).getIntrinsicWidth() / 2f;
        // For example, a view 200 px wide with a 60 px drawable gives x = 100 - 30 = 70. These are
        // view-local coordinates for the touch events below.
        float x = sticker.getWidth() / 2f - corner, y = sticker.getHeight() / 2f - corner;
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // A down and up on the handle detach the sticker from its parent, which is how removal is
        // checked.
        assertNull(sticker.getParent());

        // Save and share writes the photo asynchronously. Wait until the latest dialog shows the
        // saved-to-DCIM message, not just any dialog.
        a.findViewById(R.id.rt_saveShare).performClick();
        final String saved = a.getString(R.string.photo_has_saved_to_DCIM);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && saved.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The positive button leads on to the share screen. Idling the looper lets that start be
        // queued before next() reads it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = next(a);
        // The share intent's extras mark, path and thumbnaiPath are the keys the share test below
        // builds by hand.
        assertEquals("PhotosEditdActivity", share.getStringExtra("mark"));
        assertTrue(new File(share.getStringExtra("path")).length() > 0);
        assertTrue(new File(share.getStringExtra("thumbnaiPath")).length() > 0);
        // Exactly one row for this member is returned for argument 0.
        assertEquals(1, PhotosDB.getInstance(a).selectPhotosInfo(0, m.userId, null).size());
    }

    /**
     * Counts only the ImageAddTextView children of the area. The photo and image stickers are
     * ignored.
     */
    static int textStickers(ViewGroup area) {
        int n = 0;
        for (int i = 0; i < area.getChildCount(); i++) {
            n += area.getChildAt(i) instanceof ImageAddTextView ? 1 : 0;
        }
        return n;
    }

    /**
     * A down and up at (10,10) in the view's own coordinates, near its top-left corner.
     */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }

    /**
     * Opens text mode, taps the photo, picks a text frame, then leaves with cancel. Reopening text
     * mode must not add a second text sticker. Drawing the photo view after back must finish
     * without throwing.
     */
    @Test
    public void oneTextStickerAfterTheUserLeavesIt_backLetsGoOfThePhoto() throws Exception {
        Intent intent = new Intent().putExtra(PhotosEditdActivity.EXTRA_INPUT_IMAGE_PATH, picture("p6.png", 40, 30, Color.GREEN));
        PhotosEditdActivity a = Robolectric.buildActivity(PhotosEditdActivity.class, intent).setup().get();
        ViewGroup area = a.findViewById(R.id.relativeLayout1);
        View photo = a.findViewById(R.id.iv_show);
        a.findViewById(R.id.bt_selectText).performClick();
        // In text mode, a tap on the photo comes before a text frame is chosen from the text-frame
        // strip.
        tap(photo);
        ((ViewGroup) a.findViewById(R.id.mTextFramesLayout)).getChildAt(1).performClick();
        assertEquals(1, textStickers(area));
        tap(photo);
        a.findViewById(R.id.iv_text_ll_cancel).performClick();
        a.findViewById(R.id.bt_selectText).performClick();
        // Still 1: reopening text mode after cancel reuses the existing sticker.
        assertEquals(1, textStickers(area));

        // Back while the activity is still live. The photo view is then drawn into a 40 by 40
        // canvas, and the test passes only if that draw does not throw.
        a.onBackPressed();
        photo.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Builds one MotionEvent of the given action at view-local x and y and dispatches it straight
     * to the view, bypassing the parent.
     */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * Drags a text sticker so its top sits 10 px below the area's top, scales it by 10 percent
     * from its bottom-right handle, gives it a 100-character text, and removes it by tapping its
     * top-right delete icon.
     */
    @Test
    public void theTextStickerZoomsNearTheTopTakesALongTextAndGoesWithATapOnItsDeleteIcon() throws Exception {
        Intent intent = new Intent().putExtra(PhotosEditdActivity.EXTRA_INPUT_IMAGE_PATH, picture("p6.png", 40, 30, Color.GREEN));
        PhotosEditdActivity a = Robolectric.buildActivity(PhotosEditdActivity.class, intent).setup().get();
        ViewGroup area = a.findViewById(R.id.relativeLayout1);
        a.findViewById(R.id.bt_selectText).performClick();
        // Runs pending main-thread work so the new text view is laid out and its points and bounds
        // are set.
        ShadowLooper.idleMainLooper();
        ImageAddTextView text = (ImageAddTextView) area.getChildAt(area.getChildCount() - 1);
        // dragged up to 10 px below the photo's top edge
        float x = text.getCenterPoint().x - text.getLeft(), y = text.getCenterPoint().y - text.getTop();
        touch(text, MotionEvent.ACTION_DOWN, x, y);
        touch(text, MotionEvent.ACTION_MOVE, x, y);
        x = text.getCenterPoint().x - text.getLeft();
        // Moving the finger by minus top plus 10 lifts the view's top to 10. For example, top 50
        // and centre y 80 give a first y of 30 and a second y of 80 - 100 + 10 = -10. That is a
        // delta of -40, and 50 - 40 = 10.
        y = text.getCenterPoint().y - text.getTop() * 2 + 10;
        touch(text, MotionEvent.ACTION_MOVE, x, y);
        touch(text, MotionEvent.ACTION_UP, x, y);
        assertEquals(10, text.getTop());
        // there its corner handle still makes it a little larger
        float scale = text.getImageScale();
        // Target point for the bottom-right handle: its position times 1.1, shifted back by 5
        // percent of the view size. The assertion expects the scale to grow by 1.1 within 0.01.
        x = text.getRBPoint().x * 1.1f - text.getWidth() * 0.05f;
        y = text.getRBPoint().y * 1.1f - text.getHeight() * 0.05f;
        touch(text, MotionEvent.ACTION_DOWN, text.getRBPoint().x, text.getRBPoint().y);
        touch(text, MotionEvent.ACTION_MOVE, x, y);
        touch(text, MotionEvent.ACTION_UP, x, y);
        assertEquals(scale * 1.1f, text.getImageScale(), 0.01f);

        // a text too long for the room left takes the smallest size
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 50; i++) {
            longText.append("文字");
        }
        // The double-click starts the text screen, and next(a) takes that intent as the request
        // the result answers. The full text must be kept, not cut.
        a.doubleClick(text, text.getText());
        shadowOf(a).receiveResult(next(a), Activity.RESULT_FIRST_USER, new Intent().putExtra(PhotosEditdActivity.EXTRA_TEXT, longText.toString()));
        assertEquals(longText.toString(), text.getText());

        // a tap on the delete icon removes it
        touch(text, MotionEvent.ACTION_DOWN, text.getRTPoint().x, text.getRTPoint().y);
        // The top-right point holds the delete icon. A down and up there detach the text view.
        touch(text, MotionEvent.ACTION_UP, text.getRTPoint().x, text.getRTPoint().y);
        assertNull(text.getParent());
    }

    /**
     * The text screen starts with the text passed in EXTRA_TEXT. Submit returns RESULT_FIRST_USER
     * with the edited text under the same key.
     */
    @Test
    public void theTextScreenReturnsTheTypedText() {
        Intent intent = new Intent().putExtra(PhotosEditdActivity.EXTRA_TEXT, "旧");
        ImageAddTextActivity a = Robolectric.buildActivity(ImageAddTextActivity.class, intent).setup().get();
        EditText box = a.findViewById(R.id.edt_text);
        assertEquals("旧", box.getText().toString());
        box.setText("新的文字");
        // The submit button sets the result that the shadow reads back below.
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
        assertEquals("新的文字", shadowOf(a).getResultIntent().getStringExtra(PhotosEditdActivity.EXTRA_TEXT));
        // the sticker shows full-width letters and spaces as half-width ones
        assertEquals("AB 12", ImageAddTextView.ToDBC("ＡＢ　１２"));
    }

    @Test
    public void theStickerPickerListsBuiltInAndDownloadedStickersAndOpensDownloads() throws Exception {
        // The pack folder must exist before picture writes s.png into it.
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "download_materials/stickers/pack").mkdirs();
        String sticker = picture("download_materials/stickers/pack/s.png", 40, 30, Color.YELLOW);
        // An update time that has not been stored yet, so the first picker shows the new-icon
        // marker.
        Intent intent = new Intent().putExtra(PhotosTigerIconActivity.EXTRA_INPUT_LAST_UPDATE_TIME, "2030-01-01 00:00:00");
        PhotosTigerIconActivity a = Robolectric.buildActivity(PhotosTigerIconActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mNewIconIv).getVisibility());
        GridView grid = a.findViewById(R.id.GridView1);
        // 91 entries in all. The last, at position 90, is the downloaded sticker.
        assertEquals(91, grid.getAdapter().getCount());
        grid.performItemClick(null, 90, 90);
        assertEquals("file://" + sticker, shadowOf(a).getResultIntent().getStringExtra(PhotosEditdActivity.EXTRA_STICKER_URI));

        // A fresh picker with the same intent, for the More button.
        a = Robolectric.buildActivity(PhotosTigerIconActivity.class, intent).setup().get();
        a.findViewById(R.id.mMoreLayout).performClick();
        assertEquals(Material.Type.STICKER, next(a).getSerializableExtra(DownloadActivity.EXTRA_INPUT_TYPE));
        // Opening downloads stored the intent's update time for STICKER.
        assertEquals("2030-01-01 00:00:00", PreferencesUtils.getLastLatestUpdateTime(a, Material.Type.STICKER));
        a = Robolectric.buildActivity(PhotosTigerIconActivity.class, intent).setup().get();
        // With the time stored, a third picker hides the marker with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.mNewIconIv).getVisibility());
    }

    /**
     * Waits until the latest dialog carries exactly this message, presses its positive button, and
     * runs the work that button posts to the main thread.
     */
    static void confirm(final String message) throws Exception {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sharing without a login finishes the screen and sends the user home to log in. Once logged
     * in, sharing asks before uploading off WiFi, uploads, records the server URL and default
     * title, and later shares use the edited title and link.
     */
    @Test
    public void sharingNeedsALoginThenUploadsSharesAndUpdatesTheTitle() throws Exception {
        String photo = picture("s.png", 40, 30, Color.RED), thumb = picture("s_t.png", 40, 30, Color.RED);
        // The same extras the editor passes on save. currentTime matches the name given to the
        // database row below.
        Intent intent = new Intent().putExtra("mark", "PhotosEditdActivity").putExtra("path", photo)
                .putExtra("currentTime", "20260101120000").putExtra("thumbnaiPath", thumb).putExtra("photoTag", "")
                .putExtra("photoTagDate", "2026/01/01");
        // Before the login below, sharing to Weibo finishes this screen and starts the tab host
        // with to_login set.
        final PhotosShareActivity out = Robolectric.buildActivity(PhotosShareActivity.class, intent).setup().get();
        out.findViewById(R.id.bt_sharesina).performClick();
        until(out::isFinishing);
        Intent home = next(out);
        assertEquals(TabHostActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("to_login", false));

        // From here a member is logged in, so sharing goes on to the upload.
        BuzzServer.Member m = server.login("13900000002");
        // A local photo row for this member, named by the currentTime extra and pointing at both
        // files, for the share screen to upload.
        PhotosDBEntity row = new PhotosDBEntity();
        row.setUserId(m.userId);
        row.setName("20260101120000");
        row.setPhoto(photo);
        row.setPhotoThumbnail(thumb);
        PhotosDB.getInstance(out).insertPhotosInfo(row);
        // A new share screen with the same intent, now that the member and row exist.
        final PhotosShareActivity a = Robolectric.buildActivity(PhotosShareActivity.class, intent).setup().get();
        a.findViewById(R.id.bt_sharesina).performClick();
        // not on WiFi: the upload is confirmed first
        confirm(a.getString(R.string.share_upload_network_prompt));
        until(() -> a.getString(R.string.share_completed).equals(ShadowToast.getTextOfLatestToast()));
        // After the upload, the row returned for argument 1 holds a photo URL on the test server
        // and the default share description as its title.
        PhotoListItem uploaded = PhotosDB.getInstance(a).selectPhotosInfo(1, m.userId, null).get(0);
        assertTrue(uploaded.getPhoto().startsWith(server.get().baseUrl()));
        assertEquals(a.getString(R.string.photo_share_default_description), uploaded.getTitle());

        ((EditText) a.findViewById(R.id.ed_title)).setText("新标题");
        // Copying the link after the title edit asks again before uploading. It then saves the new
        // title locally and puts a share link of the form /share/photo/<digits> on the clipboard.
        a.findViewById(R.id.copyUrlBtn).performClick();
        confirm(a.getString(R.string.share_upload_network_prompt));
        until(() -> a.getString(R.string.copy_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新标题", PhotosDB.getInstance(a).selectPhotosInfo(1, m.userId, null).get(0).getTitle());
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("http://shareclub.example/share/photo/[0-9]+"));
        // uploaded, title kept and not for the PC: it shares at once, with no question
        ((CheckBox) a.findViewById(R.id.shareToPcCheckBox)).setChecked(false);
        // The latest dialog before Weixin sharing, so a dialog opened by that share can be told
        // apart.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.bt_shareweixin).performClick();
        until(() -> a.getString(R.string.share_completed).equals(ShadowToast.getTextOfLatestToast()));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // Passes if no new dialog appeared or if the newest one is not the upload prompt.
        assertTrue(last == asked || !a.getString(R.string.share_upload_network_prompt).equals(shadowOf(last).getMessage()));
        // a short message carries the photo's link after the title
        a.findViewById(R.id.bt_sharemessage).performClick();
        // The message intent is started asynchronously, so peek without removing until it exists,
        // then take it with next.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The SMS body starts with the edited title, a space, and the copied link.
        assertTrue(next(a).getStringExtra("sms_body").startsWith("新标题 " + clipboard.getPrimaryClip().getItemAt(0).getText()));
    }

    /**
     * Without a login the download screen asks for one first. After login the list pages in 10
     * then 12 items. Downloading the first package unzips two entries and returns their folder,
     * later visits show it as done, and the editor adds a frame when handed that result.
     */
    @Test
    public void downloadingAPackageUnzipsItAndHandsItToTheEditor() throws Exception {
        Intent intent = new Intent().putExtra(DownloadActivity.EXTRA_INPUT_TYPE, Material.Type.PHOTO_FRAME);
        final DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        // The login screen is started for a result, so wait for it in the for-result queue.
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent toLogin = next(a);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        server.login("13900000003");
        // Answering the login request with RESULT_OK after logging in makes the screen load its
        // list.
        shadowOf(a).receiveResult(toLogin, Activity.RESULT_OK, new Intent());
        final ListView list = a.findViewById(R.id.mAutoLoadListView);
        // Counts exclude footer views, which the adapter also reports.
        until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 10);
        // Loading the next page adds 2 more, for 12 in all.
        a.onLoadNext();
        until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);

        View row = list.getAdapter().getView(0, null, list);
        // The download button on row 0 starts the download, which first asks for confirmation on
        // mobile data.
        row.findViewById(R.id.mDownloadBtn).performClick();
        download();
        final File pack = new File(a.getExternalFilesDir(null), "download_materials/photo_frames/photo_frame_1");
        // The package unzips into a folder with two entries. Wait for both, not just for the
        // folder.
        until(() -> pack.isDirectory() && pack.list().length == 2);
        // Back sets the result with the material type and the downloaded folder paths.
        a.onBackPressed();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Material.Type.PHOTO_FRAME, result.getSerializableExtra(DownloadActivity.EXTRA_OUTPUT_TYPE));
        assertEquals(pack.getAbsolutePath(), result.getStringArrayExtra(DownloadActivity.EXTRA_OUTPUT_DOWNLOADED_PATHS)[0]);
        // the record kept: on the next visit the package shows as downloaded
        final DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        final ListView list2 = again.findViewById(R.id.mAutoLoadListView);
        until(() -> list2.getAdapter().getCount() - list2.getFooterViewsCount() == 10);
        // Row 0's button reads as finished and is disabled.
        Button done = list2.getAdapter().getView(0, null, list2).findViewById(R.id.mDownloadBtn);
        assertEquals(again.getString(R.string.had_finished_download), done.getText().toString());
        assertTrue(!done.isEnabled());

        // A fresh editor whose last frame entry opens downloads for photo frames.
        Intent edit = new Intent().putExtra(PhotosEditdActivity.EXTRA_INPUT_IMAGE_PATH, picture("p5.png", 40, 30, Color.GREEN));
        PhotosEditdActivity editor = Robolectric.buildActivity(PhotosEditdActivity.class, edit).setup().get();
        final LinearLayout frames = editor.findViewById(R.id.imageFrameLayout);
        // The last entry in the frame strip is the one that opens the download screen.
        frames.getChildAt(frames.getChildCount() - 1).performClick();
        Intent toDownload = next(editor);
        assertEquals(Material.Type.PHOTO_FRAME, toDownload.getSerializableExtra(DownloadActivity.EXTRA_INPUT_TYPE));
        // Handing the download result to the editor adds one frame: the strip goes from 22 entries
        // to 23.
        shadowOf(editor).receiveResult(toDownload, Activity.RESULT_OK, result);
        until(() -> frames.getChildCount() == 23);
    }

    /** On mobile data a download is asked for first; its 确定 is the dialog's negative button. */
    static void download() throws Exception {
        // Waits until the latest dialog carries exactly this message. A dialog left over with
        // another message keeps the wait going.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "当前为移动网络文件大小未知,确定要下载？".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    /**
     * A package sent without a length fails with an unknown-size message. One left half way when
     * the screen closes leaves no downloaded paths, and on a new visit its button offers the
     * download again.
     */
    @Test
    public void aDownloadWithoutSizeFailsAndACancelledOneCanStartAgain() throws Exception {
        server.login("13900000006");
        // the first package comes without a length, the second stops half way until the screen is left
        server.get().route("/materials/text_frame_1.zip", r -> {
            // With the JDK HTTP server, a response length of 0 means chunked encoding with no
            // Content-Length, which the client reports as an unknown size.
            r.exchange.sendResponseHeaders(200, 0);
            r.exchange.getResponseBody().write(new byte[4096]);
            r.exchange.getResponseBody().close();
            return null;
        });
        // Released after the screen is destroyed, so the second package stays half sent until
        // then.
        final CountDownLatch left = new CountDownLatch(1);
        // Declares 65536 bytes, sends 8192 and flushes, so a partial file is written. It then
        // blocks for up to 10 seconds before sending the rest.
        server.get().route("/materials/text_frame_2.zip", r -> {
            r.exchange.sendResponseHeaders(200, 65536);
            r.exchange.getResponseBody().write(new byte[8192]);
            r.exchange.getResponseBody().flush();
            left.await(10, TimeUnit.SECONDS);
            r.exchange.getResponseBody().write(new byte[65536 - 8192]);
            r.exchange.getResponseBody().close();
            return null;
        });
        // TEXT_FRAME material. The controller is kept so the activity can be destroyed later.
        Intent intent = new Intent().putExtra(DownloadActivity.EXTRA_INPUT_TYPE, Material.Type.TEXT_FRAME);
        ActivityController<DownloadActivity> c = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        final DownloadActivity a = c.get();
        final ListView list = a.findViewById(R.id.mAutoLoadListView);
        until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 10);
        list.getAdapter().getView(0, null, list).findViewById(R.id.mDownloadBtn).performClick();
        download();
        // The first download ends with this exact dialog message.
        until(() -> "Unkown file size!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Row 1 downloads the package whose transfer blocks half way.
        list.getAdapter().getView(1, null, list).findViewById(R.id.mDownloadBtn).performClick();
        download();
        // The partial zip under text_frames shows the transfer has started.
        final File half = new File(a.getExternalFilesDir(null), "download_materials/text_frames/text_frame_2.zip");
        until(() -> half.length() > 0);
        // Leaving mid-transfer gives no downloaded paths.
        a.onBackPressed();
        assertNull(shadowOf(a).getResultIntent().getStringArrayExtra(DownloadActivity.EXTRA_OUTPUT_DOWNLOADED_PATHS));
        // Destroys the activity before the server finishes the transfer. The latch is then
        // released and the server gets 1000 ms to end it.
        c.pause().stop().destroy();
        left.countDown();
        TestServer.run(1000);

        // On a new visit row 1 is not marked done: its button is visible and labelled download.
        final DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        final ListView list2 = again.findViewById(R.id.mAutoLoadListView);
        until(() -> list2.getAdapter().getCount() - list2.getFooterViewsCount() == 10);
        Button button = list2.getAdapter().getView(1, null, list2).findViewById(R.id.mDownloadBtn);
        // A visible button labelled download means the half-finished transfer was not recorded as
        // done.
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(again.getString(R.string.download), button.getText().toString());
    }

    /**
     * Scrolling to the end with no active network shows the network-error dialog. After the
     * network is restored, the next page loads. A server that answers the list request with an
     * HTML page leaves the list with no rows.
     */
    @Test
    public void theListSurvivesAnErrorPageAndAScrollWhileOffline() throws Exception {
        server.login("13900000007");
        Intent intent = new Intent().putExtra(DownloadActivity.EXTRA_INPUT_TYPE, Material.Type.STICKER);
        final DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        final ListView list = a.findViewById(R.id.mAutoLoadListView);
        until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 10);
        // The real network info is kept so it can be restored after the offline step.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network from now on, as seen through the connectivity manager.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Selecting the last row of the first page triggers loading the next page.
        list.setSelection(9);
        until(() -> a.getString(R.string.network_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Restores the network, scrolls back and waits 200 ms, so the later scroll to row 9
        // triggers a new load.
        shadowOf(cm).setActiveNetworkInfo(network);
        list.setSelection(0);
        TestServer.run(200);
        list.setSelection(9);
        // The retried load adds the 2 rows of the second page.
        until(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);

        // a server that answers with an error page: the list stays empty
        BuzzServer broken = new BuzzServer(0).start();
        // Any free port. The list route answers with an HTML body typed text/html.
        broken.route("/v1/property/list", r -> new BuzzServer.Blob("<html>502</html>".getBytes("UTF-8"), "text/html"));
        // Points the buzz.server property at the broken server. The finally block points it back
        // so later tests reach the shared server.
        System.setProperty("buzz.server", broken.baseUrl());
        try {
            ListView empty = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get().findViewById(R.id.mAutoLoadListView);
            TestServer.run(1000);
            // Only footer views are counted, so the list has no rows.
            assertEquals(empty.getFooterViewsCount(), empty.getAdapter().getCount());
        } finally {
            // Restored before the broken server stops, even if the assertion failed.
            System.setProperty("buzz.server", server.get().baseUrl());
            broken.stop();
        }
    }

    /**
     * Offers 5 tag chips, fills the tag box from a chip, sets the date through the wheels, and
     * passes tag and date on to sharing. The tag is also stored among the local photo tags.
     */
    @Test
    public void theTagScreenOffersLabelsAndADateThenSavesAndShares() throws Exception {
        BuzzServer.Member m = server.login("13900000004");
        String photo = picture("t.png", 40, 30, Color.RED);
        // The tag screen reads the same path and thumbnaiPath extras as the share screen.
        final PhotosTagViewActivity a = Robolectric.buildActivity(PhotosTagViewActivity.class,
                new Intent().putExtra("path", photo).putExtra("thumbnaiPath", photo)).setup().get();
        final TagView tags = a.findViewById(R.id.tagview);
        // The chips arrive asynchronously. Wait for all 5 before using index 2.
        until(() -> tags.getChildCount() == 5);
        // The search row makes the chips visible.
        a.findViewById(R.id.rlSearch).performClick();
        assertEquals(View.VISIBLE, tags.getVisibility());
        // Chip 2 copies its label into the tag box.
        tags.getChildAt(2).performClick();
        assertEquals("旅行", ((EditText) a.findViewById(R.id.ed_tag)).getText().toString());

        // Opens the date picker with year, month and day wheels.
        a.findViewById(R.id.ll_datewindow).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_datepicker).getVisibility());
        ((WheelView) a.findViewById(R.id.year)).setCurrentItem(0);
        ((WheelView) a.findViewById(R.id.month)).setCurrentItem(2);
        ((WheelView) a.findViewById(R.id.day)).setCurrentItem(4);
        // Year index 0, month index 2 and day index 4 give 1950/03/05 here: month and day indices
        // count from 0 for the 1st.
        a.findViewById(R.id.bt_sure).performClick();
        // The date reads year/month/day with zero-padded month and day.
        assertEquals("1950/03/05", ((TextView) a.findViewById(R.id.tv_tagDate)).getText().toString());

        // Save and share starts the share screen with the tag and date as extras.
        a.findViewById(R.id.rt_saveShare).performClick();
        Intent share = next(a);
        assertEquals("旅行", share.getStringExtra("photoTag"));
        assertEquals("1950/03/05", share.getStringExtra("photoTagDate"));
        // The chosen tag is kept among the local photo tags.
        assertTrue(PhotosDB.getInstance(a).getLocalPhotoTags().contains("旅行"));
    }

    /** Turns the wheel by a number of rows, as a finger does. */
    static void turn(View wheel, int rows) {
        // One wheel row is taken as 36 scaled pixels, so with scaledDensity 2 a row is 72 px.
        float row = 36 * wheel.getResources().getDisplayMetrics().scaledDensity;
        // The drag starts at (10,200) in the wheel's coordinates.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        // Moving up by rows times a row height moves forward. For example, rows 1 at density 1
        // moves to y 164, and rows -1 moves down to 236, going back.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 200 - rows * row, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 200 - rows * row, 0));
    }

    /**
     * The day wheel offers only the chosen month's days: in 1950, going back one day from the 1st
     * gives 28 in February and 31 in March. The saved row keeps the thumbnail passed in rather
     * than the photo.
     */
    @Test
    public void theTagScreenOffersOnlyTheMonthsDaysAndKeepsTheThumbnail() throws Exception {
        BuzzServer.Member m = server.login("13900000005");
        String photo = picture("t2.png", 40, 30, Color.RED), thumb = picture("t2_t.png", 20, 15, Color.RED);
        PhotosTagViewActivity a = Robolectric.buildActivity(PhotosTagViewActivity.class,
                new Intent().putExtra("path", photo).putExtra("thumbnaiPath", thumb)).setup().get();
        // The month and day wheels are kept to be turned by drags as well as set directly.
        WheelView month = a.findViewById(R.id.month), day = a.findViewById(R.id.day);
        TextView date = a.findViewById(R.id.tv_tagDate);
        a.findViewById(R.id.ll_datewindow).performClick();
        ((WheelView) a.findViewById(R.id.year)).setCurrentItem(0);
        // January, so the drag below moves to February.
        month.setCurrentItem(0);
        // January on to February, then the 1st back to the month's last day
        turn(month, 1);
        // Day index 0 is the 1st. A one-row drag backwards then lands on the month's last day.
        day.setCurrentItem(0);
        turn(day, -1);
        // Confirming writes the date shown below.
        a.findViewById(R.id.bt_sure).performClick();
        // February 1950 has 28 days.
        assertEquals("1950/02/28", date.getText().toString());
        a.findViewById(R.id.ll_datewindow).performClick();
        // February on to March.
        turn(month, 1);
        day.setCurrentItem(0);
        turn(day, -1);
        a.findViewById(R.id.bt_sure).performClick();
        assertEquals("1950/03/31", date.getText().toString());

        // Saving records the photo for this member.
        a.findViewById(R.id.rt_saveShare).performClick();
        // The saved row keeps the 20 by 15 thumbnail file passed in, not the full photo.
        assertEquals(thumb, PhotosDB.getInstance(a).selectPhotosInfo(0, m.userId, null).get(0).getPhotoThumbnail());
    }
}
