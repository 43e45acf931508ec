/*
 * Drives LoginActivity against the TestServer. An empty login form is refused with a dialog, and a
 * correct login stores the member in PreferencesUtils and finishes with RESULT_OK. A wrong
 * password leaves the user logged out, and find-password opens a server page. Registration runs
 * through the agreement check, an SMS code with a timed resend and the success page, and a wrong
 * code is refused. Each test uses its own mobile number because members added on the shared server
 * stay for later tests.
 */
package cn.com.norvivel.buzz.fragment.register;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import buzzserver.BuzzServer;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.TestServer;
import cn.com.norvivel.buzz.activity.LoginActivity;
import cn.com.norvivel.buzz.fragment.settings.UserAgreementFragmentFromRegisterPage;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static cn.com.norvivel.buzz.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login and registration in LoginActivity, the screen DownloadActivity opens for a login. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegisterTest {
    /**
     * One server for the whole class; members added in one test remain for the others.
     */
    @ClassRule
    public static final TestServer server = new TestServer();

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void loginStoresTheMemberAndReturnsOk() throws Exception {
        BuzzServer.Member m = server.get().addMember("13800000001", "abc123");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.login_btn).performClick();
        // Pressing login with empty fields shows the phone-number error as a dialog message.
        assertEquals(a.getString(R.string.login_put_phone_err), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(a, R.id.login_ed_nickname, "13800000001");
        type(a, R.id.login_ed_password, "abc123");
        a.findViewById(R.id.login_btn).performClick();
        // isFinishing is the condition: the activity finishes itself once the login succeeds.
        until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(PreferencesUtils.getBooleanFromSP(a));
        // Both server identifiers are stored: userId as the user id and ucode as the member id.
        assertEquals(m.userId, PreferencesUtils.getUserID(a));
        assertEquals(m.ucode, PreferencesUtils.getMemberId(a));
        assertEquals("13800000001", PreferencesUtils.getNickName(a));
    }

    @Test
    public void wrongPasswordStaysLoggedOutAndFindPasswordOpensTheServerPage() throws Exception {
        server.get().addMember("13800000002", "abc123");
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.login_ed_nickname, "13800000002");
        type(a, R.id.login_ed_password, "wrong1");
        a.findViewById(R.id.login_btn).performClick();
        // Waits for any toast, then checks that it carries the wrong-password message.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("手机号或密码错误。", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesUtils.getBooleanFromSP(a));
        // the find-password link opens the server's page
        a.findViewById(R.id.reset_password__btn).performClick();
        // Find-password starts an intent whose data is the server's find-password page.
        assertEquals(server.get().baseUrl() + "/Login/GoFindPassword", shadowOf(a).getNextStartedActivity().getDataString());
        a.onBackPressed();
        // Leaving with back and no login sets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void registerWithTheSmsCodeLogsInAndShowsTheInitialName() throws Exception {
        final String mobile = "13900000003";
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.register_btn).performClick();
        // Idling the main looper runs the pending fragment change, so the register form is in
        // place.
        ShadowLooper.idleMainLooper();

        // the agreement opens from the form and closes back to it
        a.findViewById(R.id.userAgreementTv).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.getFragment() instanceof UserAgreementFragmentFromRegisterPage);
        a.getFragment().getView().findViewById(R.id.title_right_layout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.getFragment() instanceof RegisterFragment);

        Button register = (Button) a.findViewById(R.id.register_bt_register);
        type(a, R.id.register_ed_phone, mobile);
        register.performClick();
        // With the agreement box not ticked, the press registers nothing: the number is not yet a
        // key of the server's members.
        assertFalse(server.get().members.containsKey(mobile));
        ((CheckBox) a.findViewById(R.id.agreeCheckBox)).setChecked(true);
        register.performClick();
        until(() -> a.findViewById(R.id.line_code).getVisibility() == View.VISIBLE);
        // The server logs each SMS sent to the number; the first successful press sent exactly
        // one.
        final List<String> sms = server.get().members.get(mobile).log;
        assertEquals(1, sms.size());

        Button resend = (Button) a.findViewById(R.id.register_bt_resend_message);
        ShadowLooper.idleMainLooper();
        // Right after sending, resend is locked. Idling 120 s of looper time runs its countdown
        // out.
        assertFalse(resend.isClickable());
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertTrue(resend.isClickable());
        resend.performClick();
        until(() -> sms.size() == 2);
        // The code comes from the second, resent message: the greedy ".* " removes everything up
        // to its last space.
        String code = sms.get(1).replaceAll(".* ", "");

        type(a, R.id.register_ed_code, code);
        register.performClick();
        // Waits for the success page's view as well, because the findViewById below needs it laid
        // out.
        until(() -> a.getFragment() instanceof RegistSuccessFragment && a.getFragment().getView() != null);
        assertEquals(mobile, ((TextView) a.findViewById(R.id.mInitialUserNameTv)).getText().toString());
        assertTrue(PreferencesUtils.getBooleanFromSP(a));
    }

    @Test
    public void wrongSmsCodeIsRefused() throws Exception {
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.findViewById(R.id.register_btn).performClick();
        ShadowLooper.idleMainLooper();
        ((CheckBox) a.findViewById(R.id.agreeCheckBox)).setChecked(true);
        type(a, R.id.register_ed_phone, "13900000004");
        a.findViewById(R.id.register_bt_register).performClick();
        until(() -> a.findViewById(R.id.line_code).getVisibility() == View.VISIBLE);
        // A one-character code must bring the wrong-code toast and leave the register form on
        // screen with the login flag false.
        type(a, R.id.register_ed_code, "x");
        a.findViewById(R.id.register_bt_register).performClick();
        until(() -> "验证码错误。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PreferencesUtils.getBooleanFromSP(a));
        assertTrue(a.getFragment() instanceof RegisterFragment);
    }
}
