/*
 * Covers the settings screens of TabHostActivity against a shared TestServer. The areas are login
 * and logout, nickname, password, member verification, city, feedback, update check with APK
 * download, the agreement online and offline, FAQ, cache clearing, and the downloaded-material
 * library across a rebuild and a refresh. The last test checks that screens leave no request
 * threads behind. Tests that need an account start from loggedIn(), which adds a fresh member and
 * logs in through the settings screen; the others start from settings(). The helpers v, click,
 * type and text look up views in the top fragment's view only. click also idles the main looper,
 * so the resulting fragment change has run before the next step.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import buzzserver.AccountApi;
import buzzserver.BuzzServer;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.fragment.register.LoginFragment;
import cn.com.norvivel.buzz.fragment.register.ResetPasswordFragment;
import cn.com.norvivel.buzz.fragment.settings.materiallib.MaterialLibFragment;
import cn.com.norvivel.buzz.fragment.settings.materiallib.TabViewGroup;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.photos.downloader.FileDownloaderDBManager;
import cn.com.norvivel.buzz.photos.downloader.Material;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.StorageUtils;

import com.android.volley.NetworkDispatcher;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static cn.com.norvivel.buzz.TestServer.run;
import static cn.com.norvivel.buzz.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, reached from the home screen's settings button after a login there. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One server for the class; members added by earlier tests stay on it.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    /**
     * Suffix for loggedIn's mobile numbers, so each call adds a distinct member. It is static so
     * it survives the new instance JUnit makes for each test. Eight tests call loggedIn, so the
     * suffix stays at 0 to 7 and every number keeps eleven digits.
     */
    private static int members;
    /** The member {@link #loggedIn()} logs in. */
    private BuzzServer.Member m;

    /** The home screen with its settings screen shown. */
    private static TabHostActivity settings() {
        // setup runs the activity up to resume; the settings button plus an idle shows the
        // settings fragment.
        TabHostActivity a = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        a.findViewById(R.id.settingBtn).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** The home screen with a new member logged in through the settings screen, settings shown again. */
    private TabHostActivity loggedIn() throws Exception {
        // The first call adds 13700000000, the next 13700000001. m keeps the member so tests can
        // check its server-side fields.
        m = server.get().addMember("1370000000" + members++, "abc123");
        final TabHostActivity a = settings();
        click(a, R.id.btn_login_or_exit);
        assertTrue(a.getFragment() instanceof LoginFragment);
        type(a, R.id.login_ed_nickname, m.mobile);
        type(a, R.id.login_ed_password, m.password);
        click(a, R.id.login_btn);
        // Login is done once the preference flag is set and no fragment is on top any more.
        until(() -> PreferencesUtils.getBooleanFromSP(a) && a.getFragment() == null);
        // The login returned to the bare home screen, so settings are opened again.
        a.findViewById(R.id.settingBtn).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** A view of the fragment on top. */
    private static View v(TabHostActivity a, int id) {
        // Reads from the top fragment's view only; with no fragment shown, getView is called on
        // null and throws.
        return a.getFragment().getView().findViewById(id);
    }

    private static void click(TabHostActivity a, int id) {
        v(a, id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void type(TabHostActivity a, int id, String text) {
        ((EditText) v(a, id)).setText(text);
    }

    private static String text(TabHostActivity a, int id) {
        return ((TextView) v(a, id)).getText().toString();
    }

    private static String dialogMessage() {
        // Message of the most recent AlertDialog; fails if none has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        final TabHostActivity a = loggedIn();
        assertEquals(m.mobile, text(a, R.id.tv_username));
        assertEquals(m.ucode, text(a, R.id.tv_member_id));
        assertEquals(a.getString(R.string.login_out), text(a, R.id.btn_login_or_exit));
        click(a, R.id.btn_login_or_exit);
        confirm();
        until(() -> a.getFragment() instanceof LoginFragment);
        assertFalse(PreferencesUtils.getBooleanFromSP(a));
        // The request goes through CookieHttpUtils with the app's context, so the answer reflects
        // the session the app holds. After logout it must contain the server's not-logged-in code.
        String status = new CookieHttpUtils().doGet("https://api.example/v1/user/login/status", null, "utf-8", a);
        assertTrue(status, status.contains(BuzzServer.notLoggedIn().get("code").toString()));
    }

    @Test
    public void nicknameChangesOnceWithFiveToTwentyFiveCharacters() throws Exception {
        final TabHostActivity a = loggedIn();
        click(a, R.id.rl_user_info);
        // Before any edit the tip says the name can be changed once.
        assertEquals(a.getString(R.string.username_can_edit_once), text(a, R.id.tv_username_edit_tip));
        click(a, R.id.rl_user_info);
        // Four characters bring the length-error dialog; the six-character name below is accepted.
        type(a, R.id.mUserNameET, "abcd");
        click(a, R.id.mSaveBtn);
        assertEquals(a.getString(R.string.username_length_error), dialogMessage());
        type(a, R.id.mUserNameET, "巧虎的新昵称");
        click(a, R.id.mSaveBtn);
        until(() -> a.getFragment() instanceof EditUserInfoFragment);
        // The server member holds the new nickname, not only the screen.
        assertEquals("巧虎的新昵称", m.nickname);
        assertEquals("巧虎的新昵称", text(a, R.id.tv_username));
        assertEquals(a.getString(R.string.username_aready_edited), text(a, R.id.tv_username_edit_tip));
        // After one change the row can no longer be clicked.
        assertFalse(v(a, R.id.rl_user_info).isClickable());
    }

    @Test
    public void passwordChangeNeedsDigitsAndLetters() throws Exception {
        final TabHostActivity a = loggedIn();
        click(a, R.id.rl_user_info);
        click(a, R.id.rl_password);
        type(a, R.id.reset_ed_old_pass, "abc123");
        // Digits only are refused with the needs-digits-and-letters dialog; "new456x" mixes both
        // and passes.
        type(a, R.id.reset_ed_password, "123456");
        type(a, R.id.reset_ed_surepassword, "123456");
        click(a, R.id.reset_bt_findpass);
        assertEquals(a.getString(R.string.register_pass_num_en), dialogMessage());
        type(a, R.id.reset_ed_password, "new456x");
        type(a, R.id.reset_ed_surepassword, "new456x");
        click(a, R.id.reset_bt_findpass);
        until(() -> !(a.getFragment() instanceof ResetPasswordFragment));
        assertEquals(a.getString(R.string.resetpass_success), ShadowToast.getTextOfLatestToast());
        // The change reached the server: the member's password is now the new one instead of
        // abc123.
        assertEquals("new456x", m.password);
    }

    @Test
    public void memberVerificationChecksTheMemberNumber() throws Exception {
        final TabHostActivity a = loggedIn();
        click(a, R.id.rl_member_verify);
        // Member number "1" does not match this mobile and brings the mismatch dialog. The
        // member's own ucode then passes.
        type(a, R.id.et_membernumber, "1");
        type(a, R.id.et_phonenumber, m.mobile);
        click(a, R.id.btn_memberveryfy);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && dialogMessage().equals("会员编号与手机号不符。"));
        type(a, R.id.et_membernumber, m.ucode);
        click(a, R.id.btn_memberveryfy);
        until(() -> a.getFragment() instanceof SettingFragment);
        // A passed verification sets the server member's userType to 2.
        assertEquals(2, m.userType);
    }

    @Test
    public void cityIsSetFromTheProvinceAndCityLists() throws Exception {
        final TabHostActivity a = loggedIn();
        click(a, R.id.rl_inform);
        Spinner province = (Spinner) v(a, R.id.province);
        final Spinner city = (Spinner) v(a, R.id.city);
        // An index into the province list; the check by name below confirms which one it is.
        province.setSelection(18); // 广东省
        ShadowLooper.idleMainLooper();
        // a new province sends its first city (Robolectric's spinners report each selection twice, so the
        // requests are let settle)
        until(() -> "广东省".equals(province.getSelectedItem()) && m.cityId == 440100
                && PreferencesUtils.getCityId(a) == 440100);
        run(1300);
        // The first wait only ends once the requests sent for the province have settled, so a late
        // answer cannot overwrite this city.
        city.setSelection(2); // 深圳市
        ShadowLooper.idleMainLooper();
        until(() -> m.cityId == 440300 && PreferencesUtils.getCityId(a) == 440300);
        // shown again from the stored city (the city is not checked here, for the same reason)
        a.onBackPressed();
        click(a, R.id.rl_inform);
        // Reopening the screen selects the stored province again.
        assertEquals("广东省", ((Spinner) v(a, R.id.province)).getSelectedItem());
    }

    @Test
    public void feedbackIsStored() throws Exception {
        final TabHostActivity a = loggedIn();
        click(a, R.id.rl_feedback);
        click(a, R.id.btn_feedback_send);
        // Sending an empty form brings the feedback error dialog and nothing is sent.
        assertEquals(a.getString(R.string.feed_back_error), dialogMessage());
        type(a, R.id.edit_feedback, "希望增加更多贴纸");
        type(a, R.id.edit_feedback_tel, "13700000099");
        click(a, R.id.btn_feedback_send);
        until(() -> a.getFragment() instanceof SettingFragment);
        // The server logs the text and the contact number joined by " / ".
        assertTrue(m.log.contains("feedback: 希望增加更多贴纸 / 13700000099"));
    }

    @Test
    public void checkUpdateDownloadsTheOfferedApk() throws Exception {
        final TabHostActivity a = settings();
        click(a, R.id.rl_update);
        // The installed version shows as 1.0, and the first check finds nothing newer.
        assertEquals("1.0", text(a, R.id.tv_version));
        click(a, R.id.btn_check_update);
        until(() -> a.getString(R.string.check_update_no).equals(ShadowToast.getTextOfLatestToast()));

        // Publishes version code 2 named "1.1" on the server. The second check then offers it in a
        // dialog whose message is that name.
        AccountApi.release(server.get(), 2, "1.1");
        click(a, R.id.btn_check_update);
        until(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && "1.1".equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        confirm();
        ShadowLooper.idleMainLooper();
        Intent download = shadowOf(a).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The IntentService is built and onHandleIntent is called directly, so the download runs
        // to its end on the test thread.
        DownloadService service = Robolectric.buildIntentService(DownloadService.class, download).create().get();
        service.onHandleIntent(download);
        // The APK is expected in the app's cache directory under a name carrying the version code
        // 2, with the bytes the server served.
        File apk = new File(StorageUtils.getCacheDirectory(a), "buzz-2.apk");
        assertEquals("Buzz 1.1 APK", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first active notification reports a finished download.
        assertEquals(a.getString(R.string.download_success),
                nm.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Puts the server's release back to version 0, so later tests on the shared server find no
        // update.
        AccountApi.release(server.get(), 0, null);
    }

    @Test
    public void agreementIsTheServerPageOnlineAndTheAssetOffline() throws Exception {
        final TabHostActivity a = settings();
        click(a, R.id.rl_update);
        click(a, R.id.tv_agreement);
        assertEquals(server.get().baseUrl() + "/resources/protocal.html",
                shadowOf((WebView) v(a, R.id.wv_user_agreement)).getLastLoadedUrl());
        a.onBackPressed();
        // With no active network, the same link loads the bundled asset page instead.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(a, R.id.tv_agreement);
        assertEquals("file:///android_asset/protocal.html",
                shadowOf((WebView) v(a, R.id.wv_user_agreement)).getLastLoadedUrl());
    }

    @Test
    public void faqOpensTheAnswerOfAQuestion() throws Exception {
        final TabHostActivity a = settings();
        click(a, R.id.rl_problem);
        ExpandableListView list = (ExpandableListView) v(a, R.id.wb_problem);
        String[] answers = a.getResources().getStringArray(R.array.problem_answers);
        // One group per entry of problem_answers; group 1's first child is its answer.
        assertEquals(answers.length, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(1);
        assertEquals(answers[1], list.getExpandableListAdapter().getChild(1, 0));
    }

    @Test
    public void clearCacheKeepsTheLogin() throws Exception {
        final TabHostActivity a = loggedIn();
        // A one-byte file under the cache directory, which clearing must delete while the login
        // flag stays set.
        File cached = new File(a.getCacheDir(), "img/1.jpg");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[]{1});
        click(a, R.id.rl_clear);
        until(() -> a.getString(R.string.setting_clear_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        assertTrue(PreferencesUtils.getBooleanFromSP(a));
    }

    @Test
    public void materialLibListsDownloadedMaterialsByTypeAndDeletes() throws Exception {
        final TabHostActivity a = loggedIn();
        // Lays out a downloaded sticker: its unpacked folder 7 with one file, and a 3-byte zip
        // that matches fileSize and downloadedSize. A record for it goes into the downloader
        // database.
        File dir = new File(a.getFilesDir(), "materials");
        new File(dir, "7").mkdirs();
        Files.write(new File(dir, "7/star.png").toPath(), new byte[]{1});
        Files.write(new File(dir, "7.zip").toPath(), new byte[]{1, 2, 3});
        Material sticker = new Gson().fromJson("{\"id\":7,\"propertyType\":2,\"name\":\"星星\",\"description\":\"闪亮\","
                + "\"downloadPath\":\"http://x/7.zip\",\"fileSize\":3,\"downloadedSize\":3}", Material.class);
        sticker.setSaveDirPath(dir.getPath() + "/");
        sticker.setFileName("7.zip");
        new FileDownloaderDBManager(a).saveDownloadRecord(sticker);

        click(a, R.id.rl_materialLib);
        assertTrue(a.getFragment() instanceof MaterialLibFragment);
        ((TabViewGroup) a.findViewById(R.id.mTabViewGroup)).getChildAt(1).performClick();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.mViewPager);
        assertEquals(1, pager.getCurrentItem());
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so page
        // 1's fragment is found by that tag.
        final Fragment page = ((MaterialLibFragment) a.getFragment()).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        final ListView list = (ListView) page.getView().findViewById(R.id.mListView);
        until(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("星星", ((TextView) row.findViewById(R.id.mNameTv)).getText().toString());
        row.findViewById(R.id.mDeleteBtn).performClick();
        // One delete removes the row, the zip file and the STICKER record together.
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(new File(dir, "7.zip").exists());
        assertEquals(0, new FileDownloaderDBManager(a).getAllDownloadedRecords(Material.Type.STICKER).size());
    }

    @Test
    public void materialLibPagesComeBackWhenTheScreenIsMadeAgain_rowsShowTheirOwnPictures_aRefreshKeepsListAndRowsInStep() throws Exception {
        server.login("13700000100");
        ActivityController<TabHostActivity> c = Robolectric.buildActivity(TabHostActivity.class).setup();
        Material sticker = null;
        for (String id : new String[]{"8", "9"}) {
            // Two stickers, 8 and 9. Only 8 has a thumbnail, a 50x50 red picture file, and 9's
            // thumbnail is empty. After the loop, sticker holds 9.
            sticker = new Gson().fromJson("{\"id\":" + id + ",\"propertyType\":2,\"name\":\"月亮" + id + "\",\"description\":\"\",\"thumbnail\":\""
                    + (id.equals("8") ? "file://" + TestServer.picture("8.png", 50, 50, Color.RED) : "")
                    + "\",\"downloadPath\":\"http://x/" + id + ".zip\",\"fileSize\":3,\"downloadedSize\":3}", Material.class);
            sticker.setSaveDirPath(c.get().getFilesDir() + "/materials/");
            new File(c.get().getFilesDir(), "materials/" + id).mkdirs();
            sticker.setFileName(id + ".zip");
            new FileDownloaderDBManager(c.get()).saveDownloadRecord(sticker);
        }
        c.get().findViewById(R.id.settingBtn).performClick();
        ShadowLooper.idleMainLooper();
        click(c.get(), R.id.rl_materialLib);
        c.recreate(); // the phone is turned
        // After the rebuild everything is looked up on the new activity; the material library is
        // restored in R.id.container.
        final ViewPager pager = (ViewPager) c.get().findViewById(R.id.mViewPager);
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        final ListView list = (ListView) c.get().getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1").getView().findViewById(R.id.mListView);
        until(() -> list.getAdapter().getCount() == 2);

        // a row begun with 月亮8's picture is reused at once for 月亮9, which has none: the late picture stays out
        ImageLoader.getInstance().clearMemoryCache(); // the picture is not at hand: it comes late
        // The adapter's order is not assumed. withPicture is the position of sticker 8 and 1 -
        // withPicture is sticker 9's.
        int withPicture = "月亮8".equals(((Material) list.getAdapter().getItem(0)).getName()) ? 0 : 1;
        View row = list.getAdapter().getView(withPicture, null, list);
        // The same row view is passed back as convertView for sticker 9, as a ListView recycles
        // rows. After run(1000) it must show the no-image drawable and not 8's late picture.
        list.getAdapter().getView(1 - withPicture, row, list);
        run(1000);
        assertEquals(R.drawable.noimage_route, shadowOf(((ImageView) row.findViewById(R.id.mImageView)).getDrawable()).getCreatedFromResId());

        // gone from the records, the page is pulled to refresh: till the read is back the list and its rows agree
        new FileDownloaderDBManager(c.get()).deleteDownloadedRecord(sticker);
        ((SwipeRefreshLayout.OnRefreshListener) c.get().getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":1")).onRefresh();
        // Real time passes while the reload may still be in flight. At that moment the ListView's
        // count must equal its adapter's.
        Thread.sleep(2000);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // In the end only sticker 8 is left.
        until(() -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void screensOpenedAndClosedLeaveNoRequestThreadsBehind() throws Exception {
        final TabHostActivity a = settings();
        // Volley dispatcher threads alive before the screens are opened. After three opens and
        // closes of the FAQ screen the count must come back to this.
        final long threads = volleyThreads();
        for (int i = 0; i < 3; i++) {
            click(a, R.id.rl_problem);
            a.onBackPressed();
        }
        until(() -> volleyThreads() == threads);
    }

    private static long volleyThreads() {
        // Volley's NetworkDispatcher extends Thread, so live dispatchers are counted among all
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
