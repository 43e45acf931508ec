/*
 * Exercises the home screen against the local server from TestServer, which one class rule starts
 * for every test in this class. The first test walks the first-launch guide, then times the splash
 * of a later launch, waits for the server's banners and finds the version-check dialog. Other
 * tests check that the banners keep turning after a cancelled drag and keep the pages around the
 * current one. Others check that tools wait for a login, how Back pops the page and exits, and how
 * the bottom bar follows My Page and settings. The last checks that the create screen reports a
 * logout back to the home. Tests that do not walk the guide set the first-launch flag to false
 * themselves, and each login uses its own mobile number because the server is shared.
 */
package cn.com.norvivel.buzz.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.cinema.activity.CameraActivity;
import cn.com.norvivel.buzz.cinema.activity.PhotosVideoSelectionActivity;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.fragment.create.CameraViewpagerFragment;
import cn.com.norvivel.buzz.fragment.create.CinemaOneViewpagerFragment;
import cn.com.norvivel.buzz.fragment.myspace.MyPageFragment;
import cn.com.norvivel.buzz.fragment.register.LoginFragment;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.widgets.UpdateDialog;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import buzzserver.AccountApi;

import static cn.com.norvivel.buzz.TestServer.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabHostActivityTest {
    /**
     * Static so that a single server serves the whole class; before() sets the "buzz.server"
     * property before any activity of these tests is built.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    /**
     * Sends only a key-down straight to onKeyDown, which is all the home screen's Back handling
     * needs here.
     */
    private static void back(TabHostActivity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void firstLaunchShowsTheGuide_laterLaunchesTheSplashThenTheServersBanners() throws Exception {
        ActivityController<TabHostActivity> c = Robolectric.buildActivity(TabHostActivity.class).setup();
        TabHostActivity a = c.get();
        ((ViewPager) a.findViewById(R.id.splashPager)).setCurrentItem(2);
        a.findViewById(R.id.splashStartBtn).performClick();
        assertNull(a.findViewById(R.id.splashPager));
        assertFalse(PreferencesUtils.getFirstLauncher(a));
        // Takes the first launch through its end, so the second launch starts from the saved
        // preferences alone.
        c.pause().stop().destroy();

        AccountApi.release(server.get(), 99, "9.9");
        a = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        ViewGroup parent = (ViewGroup) a.findViewById(R.id.parentLayout);
        // The parent's child count while the splash is shown: after 1900 ms it is unchanged, after
        // 2100 ms one child fewer, so the splash goes between 1.9 and 2.1 s of app time.
        int withSplash = parent.getChildCount();
        run(1900);
        assertEquals(withSplash, parent.getChildCount());
        run(200);
        assertEquals(withSplash - 1, parent.getChildCount());
        ViewPager banners = (ViewPager) a.findViewById(R.id.viewpager);
        // Polls up to 50 times 200 ms, about 10 s of app time, until the banner adapter exists.
        for (int i = 0; i < 50 && banners.getAdapter() == null; i++) {
            run(200);
        }
        // three top news, each with its picture from the server, looping over 300 pages
        assertEquals(3, ((LinearLayout) a.findViewById(R.id.ll_point)).getChildCount());
        // Three dots, but the adapter reports 300 pages so the pager can go on looping.
        assertEquals(300, banners.getAdapter().getCount());
        // the version check, once the splash is gone, offers the newer version
        UpdateDialog update = null;
        // Keeps the last UpdateDialog among the fragments; if there is none, update stays null and
        // the next line fails the test with an exception.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            update = f instanceof UpdateDialog ? (UpdateDialog) f : update;
        }
        assertEquals("9.9", update.getArguments().getString("message"));
        AccountApi.release(server.get(), 0, null);
    }

    @Test
    public void bannersTurnOnAfterACancelledDragAndShowEveryPageGoingBack() throws Exception {
        // Skips the first-launch guide by clearing the flag in the application's preferences
        // before the screen is built.
        PreferencesUtils.setFirstLauncher(RuntimeEnvironment.getApplication(), false);
        TabHostActivity a = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        final ViewPager banners = (ViewPager) a.findViewById(R.id.viewpager);
        TestServer.until(() -> banners.getAdapter() != null);
        // a drag that a scrolling parent takes over ends with a cancel: the banners go on turning
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL};
        for (int i = 0; i < actions.length; i++) {
            // Down at x 200, then moves to 160 and 120, then a cancel at 120 (Math.min caps i at
            // 2): an 80 px drag to the left, all at y 50 and time 0.
            banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 200 - 40 * Math.min(i, 2), 50, 0));
        }
        int shown = banners.getCurrentItem();
        // 3.5 s of app time must be enough for the banners to turn at least once more.
        run(3500);
        assertTrue(banners.getCurrentItem() > shown);
        // three banners: one forward and one back, and all three pages around are there
        banners.setCurrentItem(banners.getCurrentItem() + 1, false);
        banners.setCurrentItem(banners.getCurrentItem() - 1, false);
        assertEquals(3, banners.getChildCount());
    }

    @Test
    public void toolsWaitForLogin_backPopsThenTwoBacksExit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtils.setFirstLauncher(context, false);
        TabHostActivity a = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(a);

        // Before any login, the tool button shows a toast and the login page and starts no
        // activity.
        a.findViewById(R.id.takePhotoBtn).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(a.getFragment() instanceof LoginFragment);
        assertNull(shadow.getNextStartedActivity());

        // Logs a member in through the login screen; the home screen built earlier then starts the
        // camera on the same button.
        server.login("13800000001");
        a.findViewById(R.id.takePhotoBtn).performClick();
        Intent camera = shadow.getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("TabHostActivity", camera.getStringExtra("component_name"));

        // The first Back removes the shown page, the second only warns with a toast, and the third
        // finishes the screen.
        back(a);
        assertNull(a.getFragment());
        back(a);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bottomBarOverMyPageAndSettings_createPagesReportLoginOrStartTheirTemplate() throws Exception {
        // Logged in before the home screen is built, so it starts in the logged-in state.
        server.login("13800000002");
        TabHostActivity a = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        View bar = a.findViewById(R.id.tabhostBottomLayout);
        assertEquals(View.GONE, bar.getVisibility());
        a.findViewById(R.id.mypageBtn).performClick();
        // Lets the page's transaction and its loading run on the app's time before its fragment is
        // read.
        run(300);
        assertTrue(a.getFragment() instanceof MyPageFragment);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // the page's own back button goes the way of the Back key
        a.findViewById(R.id.title_left_layout).performClick();
        assertNull(a.getFragment());
        assertEquals(View.GONE, bar.getVisibility());
        a.findViewById(R.id.settingBtn).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        a.findViewById(R.id.rlCreate).performClick();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CreateActivity.class.getName(), create.intent.getComponent().getClassName());

        CreateActivity page = Robolectric.buildActivity(CreateActivity.class, create.intent).setup().get();
        // Lets the create screen's pager build its fragments before pageButton looks them up.
        run(300);
        pageButton(page, CinemaOneViewpagerFragment.class).performClick();
        Intent selection = shadowOf(page).getNextStartedActivity();
        assertEquals(PhotosVideoSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // The first cinema page opens the photo and video selection with template 1.
        assertEquals(Template.TEMPLATE1, selection.getSerializableExtra("template"));

        // logged out meanwhile: the page answers IS_NOT_LOGIN and the home asks for a login
        PreferencesUtils.saveBooleanToSP(page, false);
        pageButton(page, CameraViewpagerFragment.class).performClick();
        assertTrue(page.isFinishing());
        // The create screen finishes with result code 1 when the camera page is pressed without a
        // login.
        assertEquals(1, shadowOf(page).getResultCode());
        // Robolectric does not pass results between activities, so the create screen's code and
        // intent are given to the home screen by hand.
        shadowOf(a).receiveResult(create.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(a.getFragment() instanceof LoginFragment);
    }

    /**
     * Returns the "do" button of the first fragment of the given type on the create screen, or
     * fails the test when no such fragment is attached.
     */
    private static View pageButton(CreateActivity page, Class<? extends Fragment> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView().findViewById(R.id.imbtn_do);
            }
        }
        throw new AssertionError(type + " not shown");
    }
}
