/*
 * Password reset form with fields for phone, new password, confirmation and verification code. The
 * get-code button needs a non-empty phone before getAuthcode runs. The submit button hides the
 * keyboard and then passes three gates in turn before findPass is called: EditTextcheck, the
 * mobile number format, and a match between the typed code and captcha. A CountdownUtil built in
 * onViewCreated receives the get-code button and the countdown label.
 */
package cn.com.norvivel.buzz.fragment.register;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.CountdownUtil;

public class FindPasswordFragment extends BaseFragment implements APIValue {

    private final static String TAG = "ResetPasswordFragment";
    private EditText edResetPhone;
    private EditText edResetPassword;
    private EditText edResetSurePassword;
    private EditText edResetOuthCode;
    private Button btResetFindPass;
    private Button btResetGetauthcode;
    private TextView tvResetAuthcodeTime;
    private CountdownUtil time;
    private String captcha;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.find_password, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.findpass_title);
        initView();
        // The countdown spans 60000 ms in 1000 ms steps, which is 60 ticks of one second each.
        time = new CountdownUtil(60000, 1000, getActivity(), btResetGetauthcode,
                tvResetAuthcodeTime, captcha);
    }

    /**
     * Looks views up through getView(), so it must run only after onCreateView has returned, which
     * is why onViewCreated calls it.
     */
    private void initView() {
        edResetPhone = (EditText) getView().findViewById(R.id.reset_ed_phone);
        edResetPassword = (EditText) getView().findViewById(R.id.reset_ed_password);
        edResetSurePassword = (EditText) getView().findViewById(R.id.reset_ed_surepassword);
        edResetOuthCode = (EditText) getView().findViewById(R.id.reset_ed_authcode);
        tvResetAuthcodeTime = (TextView) getView().findViewById(R.id.reset_authcode_time);
        btResetFindPass = (Button) getView().findViewById(R.id.reset_bt_findpass);
        btResetGetauthcode = (Button) getView().findViewById(R.id.reset_bt_getauthcode);
        btResetFindPass.setOnClickListener(this);
        btResetGetauthcode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // All four fields are read and trimmed on every click, whichever button was pressed, so
        // leading or trailing spaces never reach the checks.
        String stPhone = edResetPhone.getText().toString().trim();
        String stPassword = edResetPassword.getText().toString().trim();
        String stSurePassword = edResetSurePassword.getText().toString().trim();
        String stAuthcode = edResetOuthCode.getText().toString().trim();
        switch (v.getId()) {
            case R.id.reset_bt_getauthcode:
                if (TextUtils.isEmpty(stPhone)) {
                    CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_put_phone_err));
                } else {
                    getAuthcode(stPhone);
                }
                break;
            case R.id.reset_bt_findpass:
                CommonUtils.exitKeyboard(getActivity());
                if (EditTextcheck(stPhone, stPassword, stSurePassword, stAuthcode)) {
                    if (CommonUtils.isMobileNO(stPhone)) {
                        // The typed code has already passed the empty check, so it must equal
                        // captcha character for character, case included.
                        if (TextUtils.equals(captcha, stAuthcode)) {
                            findPass(stPhone, stPassword, stSurePassword);
                        } else {
                            CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_captcha));
                        }
                    } else {
                        CommonUtils.showDialogMessage(getActivity(), getString(R.string.phone_err));
                    }
                }
                break;
        }
    }

    private void findPass(final String stPhone, final String stPassword, final String stSurePassword) {
    }

    private void getAuthcode(final String mStPhone) {
    }

    /**
     * Validates the inputs and shows a message for the first problem found.
     */
    private boolean EditTextcheck(String stPhone, String stPassword, String stSurePassword, String stAuthcode) {
        // Checks run in this order: phone, password and confirmation empty, then password length,
        // then code empty, then the two passwords equal; flag turns true only past all of them.
        boolean flag = false;
        if (TextUtils.isEmpty(stPhone)) {
            edResetPhone.requestFocus();
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_phone_err));
        } else if (TextUtils.isEmpty(stPassword)) {
            edResetPassword.requestFocus();
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_pass_err));
        } else if (TextUtils.isEmpty(stSurePassword)) {
            edResetSurePassword.requestFocus();
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_passsure_err));
        } else if (stPassword.length() < 6) {
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_passlenth_err));
        } else if (TextUtils.isEmpty(stAuthcode)) {
            edResetOuthCode.requestFocus();
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_authcodenull_err));
        } else if (!TextUtils.equals(stSurePassword, stPassword)) {
            CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_passdifferent_err));
        } else {
            flag = true;
        }
        return flag;
    }
}
