/*
 * Drives the coupon list that the home screen's activities button opens, against a TestServer. The
 * list loads six rows at a time and two more after scrolling to its end. Row buttons open either
 * CouponDetailActivity or a VIEW intent, and the detail page's WebView content and HTTP-auth
 * answer are checked. A refresh goes back to the first page, a row press with no server session
 * leads to login, and a refresh without a network stops its spinner. openActivities fills the
 * shared fields activity, list and rows, so each test calls it before pressRowButton.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.activity.CouponDetailActivity;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.adapter.CouponAdapter;
import cn.com.norvivel.buzz.fragment.register.LoginFragment;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static cn.com.norvivel.buzz.TestServer.run;
import static cn.com.norvivel.buzz.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCouponFragmentTest {
    /**
     * One server for every test in the class, started and stopped by the class rule.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    private TabHostActivity activity;
    private ListView list;
    private CouponAdapter rows;

    /**
     * Builds TabHostActivity, opens the coupon list and keeps the list and its adapter. It returns
     * only once the first page holds six rows.
     */
    private void openActivities() throws Exception {
        activity = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        // past the splash and the version check, whose dialog would take the focus while scrolling
        run(3000);
        activity.findViewById(R.id.activitiesBtn).performClick();
        until(() -> activity.findViewById(R.id.lv_my_page_coupon) != null);
        list = (ListView) activity.findViewById(R.id.lv_my_page_coupon);
        // The ListView wraps its adapter, so the CouponAdapter is taken out of the
        // HeaderViewListAdapter. Its count is then data rows only, without header or footer views.
        rows = (CouponAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        until(() -> rows.getCount() == 6);
    }

    /**
     * Builds a fresh row view for position from the adapter and clicks its button. The view is
     * never attached to the list, so only the adapter's click wiring is exercised.
     */
    private void pressRowButton(int position) {
        rows.getView(position, null, list).findViewById(R.id.btn_event).performClick();
    }

    @Test
    public void sixAtATimeMoreAtTheEnd_rowsOpenTheirDetailOrPage_refreshStartsOver() throws Exception {
        server.login("13810000001");
        openActivities();
        assertEquals("夏日亲子摄影大赛", ((TextView) rows.getView(0, null, list).findViewById(R.id.tv_event_title)).getText().toString());
        // the user scrolls down to the end of the list, where the next page comes
        for (int i = 0; i < 20 && rows.getCount() < 8; i++) {
            // Up to 20 passes, each scrolling one list height, stopping as soon as the count
            // passes 6. If the second page never comes, the until below fails the test.
            list.scrollListBy(list.getHeight());
            run(200);
        }
        until(() -> rows.getCount() == 8);

        ShadowActivity shadow = shadowOf(activity);
        pressRowButton(0);
        // peek leaves the intent queued, so getNextStartedActivity takes this same intent next.
        until(() -> shadow.peekNextStartedActivity() != null);
        Intent detail = shadow.getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("夏日亲子摄影大赛", detail.getStringExtra("title"));
        // The captured intent is replayed into a real CouponDetailActivity to check what the
        // screen builds from its extras.
        CouponDetailActivity shown = Robolectric.buildActivity(CouponDetailActivity.class, detail).setup().get();
        assertEquals("夏日亲子摄影大赛", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
        assertTrue(shadowOf((WebView) shown.findViewById(R.id.wv_user_agreement)).getLastLoadData().data.contains("精美相册"));
        // the page's host asks for HTTP authentication: nothing is saved for it, so it is declined once
        WebView web = (WebView) shown.findViewById(R.id.wv_user_agreement);
        final List<String> answers = new ArrayList<String>();
        // A handler that records which of proceed or cancel the client calls, for the test
        // server's host and the realm "buzz".
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            public void proceed(String user, String password) { answers.add(user + ":" + password); }
            public void cancel() { answers.add("cancel"); }
        }, Uri.parse(server.get().baseUrl()).getHost(), "buzz");
        // Exactly one cancel and no proceed call.
        assertEquals(Arrays.asList("cancel"), answers);
        // a coupon whose text has a colour (#) and a percent sign shows whole (a WebView stops at '#', decodes '%')
        pressRowButton(3);
        until(() -> shadow.peekNextStartedActivity() != null);
        shown = Robolectric.buildActivity(CouponDetailActivity.class, shadow.getNextStartedActivity()).setup().get();
        String data = shadowOf((WebView) shown.findViewById(R.id.wv_user_agreement)).getLastLoadData().data;
        // The data is cut at its first raw '#' and then decoded. The expected text holds "#264653"
        // and "20%", so it only matches if both the '#' and the '%' arrive percent-encoded. A raw
        // '#' would cut the string before the colour.
        assertEquals("<p style=\"color:#264653\">会员凭券购买绘本享<b>八折</b>（省20%）。</p>", Uri.decode(data.split("#")[0]));

        pressRowButton(1);
        until(() -> shadow.peekNextStartedActivity() != null);
        Intent page = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Row 1 leads to a VIEW intent on the server's event page instead of the detail screen.
        assertEquals(server.get().baseUrl() + "/event/2.html", page.getDataString());

        ((MyCouponFragment) activity.getFragment()).onRefresh();
        // A refresh drops the second page: the count goes back from 8 to 6.
        until(() -> rows.getCount() == 6);
    }

    @Test
    public void aRowButtonWithTheServerSessionGoneAsksForLoginAgain() throws Exception {
        // No server login in this test. The preferences below make the app act as logged in while
        // the server holds no session for it.
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtils.setFirstLauncher(context, false);
        PreferencesUtils.saveBooleanToSP(context, true);
        openActivities();
        pressRowButton(0);
        until(() -> activity.getFragment() instanceof LoginFragment);
        // The stored login flag is cleared along with the switch to LoginFragment.
        assertFalse(PreferencesUtils.getBooleanFromSP(context));
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPullToRefreshWithoutANetworkStopsItsSpinner() throws Exception {
        server.login("13810000002");
        openActivities();
        // A null active network makes the app's connectivity check see no network before the
        // refresh.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true); // the user pulls the list down
        ((MyCouponFragment) activity.getFragment()).onRefresh();
        run(300);
        // The fragment must turn the spinner off itself, even though the refresh finds no network.
        assertFalse(swipe.isRefreshing());
    }
}
