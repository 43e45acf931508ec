/*
 * Login screen that posts the entered mobile number and password and stores the signed-in user.
 * Building the view clears the stored request cookie. The login button trims both fields and hides
 * the keyboard; if neither field is empty it starts doLogin, whose AsyncTask calls
 * CommonRequest.requestLogin off the main thread and parses the JSON reply. On code J000000 the
 * user fields are written through PreferencesUtils and the fragment is removed; any other code
 * shows the server message. The other buttons open the reset page in a browser or push
 * RegisterFragment onto the host activity.
 */
package cn.com.norvivel.buzz.fragment.register;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements APIValue {
    private EditText loginEdNickName;
    private EditText loginEdPass;
    private Button resetPasswordBtn;
    private ImageButton registerBtn = null;
    private ImageButton loginBtn = null;
    private final static String TAG = "LoginFragment";

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, null);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.login_title);
    }

    private void initView(View view) {
        loginEdNickName = (EditText) view.findViewById(R.id.login_ed_nickname);
        loginEdPass = (EditText) view.findViewById(R.id.login_ed_password);
        registerBtn = (ImageButton) view.findViewById(R.id.register_btn);
        resetPasswordBtn = (Button) view.findViewById(R.id.reset_password__btn);
        loginBtn = (ImageButton) view.findViewById(R.id.login_btn);
        registerBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        resetPasswordBtn.setOnClickListener(this);
        // Each time the view is built, the stored request cookie is set to null; only a successful
        // login sets it again.
        PreferencesUtils.setRequestCookie(getActivity(), null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.reset_password__btn:
                Intent intents = new Intent();
                // An ACTION_VIEW intent with a web address hands the reset page to whatever app
                // handles links, usually a browser.
                intents.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(CookieHttpUtils.resolve("https://www.club.example/Login/GoFindPassword"));
                intents.setData(content_url);
                startActivity(intents);
                break;
            case R.id.login_btn:
                // This field's text is sent as the mobile parameter by CommonRequest.requestLogin.
                String nickname = loginEdNickName.getText().toString().trim();
                String password = loginEdPass.getText().toString().trim();
                CommonUtils.exitKeyboard(getActivity());
                if (validateUsernamePassword(nickname, password)) {
                    doLogin(nickname, password);
                }
                break;
            case R.id.register_btn:
                RegisterFragment registerFragment = new RegisterFragment();
                mActivity.addFragment(registerFragment);
                break;

            default:
                break;
        }
    }

    /**
     * 检查空
     */
    private boolean validateUsernamePassword(String nickname, String password) {
        // The nickname is checked first and focus moves to the first empty field; for example, a
        // filled nickname with a blank password gives false, with focus on the password field.
        boolean flag = false;
        if (TextUtils.isEmpty(nickname)) {
            loginEdNickName.requestFocus();
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.login_put_phone_err));
        } else if (TextUtils.isEmpty(password)) {
            loginEdPass.requestFocus();
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.login_put_pass_err));
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 点击登录向服务器发送登录信息，获取userID及userName
     */
    private void doLogin(final String mNickname, final String mPassword) {
        // Runs the login request off the main thread. Result 0 means response text with a code
        // arrived. Result 1 means a null response, text without a code or an exception.
        new AsyncTask<Void, Void, Integer>() {

            // These fields are filled in doInBackground and read in onPostExecute, which the task
            // runs in that order on different threads.
            private String code;
            private JSONObject results;
            private String message;

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before doInBackground, so the progress dialog is up
                // before the request starts.
                ProgressHelper.getInstance().show(getActivity(), getString(R.string.network_loads));
            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    String resp = CommonRequest.requestLogin(getActivity(), mNickname, mPassword);
                    System.out.println("resp" + resp);
                    if (resp != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(resp);
                            // getString throws when a key is absent, so parsing stops at the first
                            // missing key; a reply with a code but no message leaves message and
                            // results null yet still yields 0.
                            code = jsonObject.getString("code");
                            message = jsonObject.getString("message");
                            results = jsonObject.getJSONObject("result");
                        } catch (JSONException e) {
                            Log.e(TAG, "API response with unrecognized json data.", e);
                            Log.i(TAG, resp);
                        }
                        // 0 is returned once the response text has a code, even if the rest did
                        // not parse; fields the parse did not reach stay null. Text without a
                        // code counts as a failed request (1).
                        return code != null ? 0 : 1;
                    }
                    return 1;
                } catch (Exception e) {
                    Log.e(TAG, "doLogin", e);
                }
                return 1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                try {
                    // Cancelled first, so the dialog closes on both results, including when a
                    // later step throws.
                    ProgressHelper.getInstance().cancel(getActivity());
                    switch (result) {
                        case 0:
                            // code is non-null whenever result is 0, so this call cannot meet a
                            // null.
                            if (code.equals("J000000")) {
                                try {
                                    // If the parse stopped before the result key, results is null
                                    // here; the exception lands in the outer catch, so nothing is
                                    // stored and the fragment stays.
                                    Integer usertype = results.getInt("userType");
                                    Integer nicknamefix = results.getInt("hasFixed");
                                    String userId = results.getString("userId");
                                    String nickname = results.getString("nickname");
                                    // 存储用户所在城市
                                    try {
                                        // The nested try means a missing or non-numeric cityId
                                        // only logs, and login goes on to store the other fields.
                                        Integer cityId = results.getInt("cityId");
                                        if (cityId == null) {
                                            PreferencesUtils.setCityId(getActivity(), -1);
                                        } else {
                                            PreferencesUtils.setCityId(getActivity(), cityId);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "doLogin cityId error", e);
                                    }
                                    // All of these writes happen before removeSingleFragment is
                                    // called, while getActivity() still returns the host activity.
                                    PreferencesUtils.setUserID(getActivity(), userId);
                                    PreferencesUtils.saveNickName(getActivity(), nickname);
                                    PreferencesUtils.saveMemberId(getActivity(), results.getString("ucode"));
                                    PreferencesUtils.setMemberVeryfy(getActivity(), usertype);
                                    // hasFixed 1 marks the nickname as already edited; any other
                                    // value, such as 0, clears that mark.
                                    if (nicknamefix == 1) {
                                        PreferencesUtils.setNickNameEditedAready(getActivity(), true);
                                    } else {
                                        PreferencesUtils.setNickNameEditedAready(getActivity(), false);
                                    }
                                    PreferencesUtils.saveBooleanToSP(getActivity(), true);
                                    // Replaces the null that was stored when the view was built.
                                    PreferencesUtils.setRequestCookie(getActivity(), "cookie");
                                    CommonUtils.showToastMessage(getActivity(), getString(R.string.login_success));
                                    mActivity.removeSingleFragment();
                                } catch (JSONException e) {
                                    Log.e(TAG, "doLogin", e);
                                }
                            } else {
                                // Any code other than J000000 shows the server's message as a
                                // toast; it is null if the reply had no message key.
                                CommonUtils.showToastMessage(getActivity(), message);
                            }
                            break;
                        case 1:
                            // Shown for a null response, text without a code or an exception in
                            // doInBackground.
                            CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
                            break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "doLogin", e);
                }
            }
        }.execute();
    }
}
