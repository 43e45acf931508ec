/*
 * Clears the saved login flag and the request cookie, then shows LoginFragment as the first
 * fragment. Back presses go through removeSingleFragment. While LoginFragment is on top, the
 * activity finishes with RESULT_OK if the login flag has since become true, and with
 * RESULT_CANCELED otherwise. Deeper fragments are popped normally.
 */
package cn.com.norvivel.buzz.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.register.LoginFragment;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

public class LoginActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        PreferencesUtils.saveBooleanToSP(this, false);
        PreferencesUtils.setRequestCookie(this, null);
        replaceFragment(new LoginFragment());
    }

    @Override
    public void removeSingleFragment() {
        if (getFragment() instanceof LoginFragment) {
            if (PreferencesUtils.getBooleanFromSP(this)) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        } else {
            super.removeSingleFragment();
        }
    }

    @Override
    public void onBackPressed() {
        removeSingleFragment();
    }


}
