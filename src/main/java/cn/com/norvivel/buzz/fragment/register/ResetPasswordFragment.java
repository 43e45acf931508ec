/*
 * Lets a signed-in user change their password: three password fields are checked locally, then the
 * old and new passwords go to the server off the main thread and the reply is shown to the user.
 * Clicks on the rows around the fields and on the submit button all arrive at onClick. A row click
 * moves focus and opens the soft keyboard. The submit click runs editTextcheck and calls resetPass
 * only when every check passes. resetPass shows a progress dialog before the request and cancels
 * it when the result arrives; on the success code the fragment removes itself from the activity.
 */
package cn.com.norvivel.buzz.fragment.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordFragment extends BaseFragment implements
		APIValue {

	private static final String TAG = "ResetPasswordFragment";
	private EditText edResetOldPassword, edResetPassword, edResetSurePassword;
	/**
	 * Each row layout wraps the matching EditText, so tapping anywhere on the row focuses that
	 * field.
	 */
	private LinearLayout resetOldPasswordLayout, resetPasswordLayout, resetSurePasswordLayout;
	private Button submitBtn;

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated with a null parent, so the root takes no layout params from the container; the
		// lint warning for this is suppressed above.
		View view = inflater.inflate(R.layout.reset_password, null);
		// 初始化控件
		initView(view);
		return view;
	}

	private void initView(View view) {
		edResetOldPassword = (EditText) view.findViewById(R.id.reset_ed_old_pass);
		edResetPassword = (EditText) view.findViewById(R.id.reset_ed_password);
		edResetSurePassword = (EditText) view.findViewById(R.id.reset_ed_surepassword);

		resetOldPasswordLayout = (LinearLayout) view.findViewById(R.id.ll_reset_old_pass);
		resetPasswordLayout = (LinearLayout) view.findViewById(R.id.ll_reset_password);
		resetSurePasswordLayout = (LinearLayout) view.findViewById(R.id.ll_reset_surepassword);
		// The fragment itself is the listener, so these row clicks reach onClick below.
		resetOldPasswordLayout.setOnClickListener(this);
		resetPasswordLayout.setOnClickListener(this);
		resetSurePasswordLayout.setOnClickListener(this);
		submitBtn = (Button) view.findViewById(R.id.reset_bt_findpass);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// 提交重置密码
			case R.id.reset_bt_findpass:
				String oldPass = edResetOldPassword.getText().toString();
				String newPass = edResetPassword.getText().toString();
				String sureNewPass = edResetSurePassword.getText().toString();

				// sureNewPass is sent as the new password; editTextcheck has already required it
				// to equal newPass, so the two are the same here.
				if (editTextcheck(oldPass, newPass, sureNewPass)) {
					resetPass(oldPass, sureNewPass);
				}

				break;
			case R.id.ll_reset_old_pass:
				// requestFocus alone does not open the keyboard, so showSoftInput is called right
				// after with flag 0 (no extra behaviour); the other two rows do the same for their
				// fields.
				edResetOldPassword.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) edResetOldPassword
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(edResetOldPassword, 0);
				break;
			case R.id.ll_reset_password:
				edResetPassword.requestFocus();
				InputMethodManager inputManager2 = (InputMethodManager) edResetPassword
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager2.showSoftInput(edResetPassword, 0);
				break;
			case R.id.ll_reset_surepassword:
				edResetSurePassword.requestFocus();
				InputMethodManager inputManager3 = (InputMethodManager) edResetSurePassword
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager3.showSoftInput(edResetSurePassword, 0);
				break;
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitleText(R.string.reset_password_page); // 设置页面标题
	}

	/**
	 * 重置密码接口
	 */
	public void resetPass(String oldPass, String newPass) {
		// execute passes oldPass as params[0] and newPass as params[1]; onPreExecute and
		// onPostExecute run on the main thread, and doInBackground runs on a worker thread.
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(),
						getString(R.string.network_loads));
			}

			@Override
			protected String doInBackground(String... params) {
				String json = null;
				try {
					// The new password fills both the new and the confirm arguments, since
					// confirmation was already checked locally. Any exception is logged and leaves
					// json null, which onPostExecute reports as a network failure.
					json = CommonRequest.requestResetPassword(mActivity,
							PreferencesUtils.getUserID(getActivity()),
							params[0], params[1], params[1]);

					Log.d("resetPass", "http return json:" + json);
				} catch (Exception e) {
					Log.e(TAG, "resetPass-doInBackground", e);
				}
				return json;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					ProgressHelper.getInstance().cancel(getActivity());
					if (result != null) {
						try {
							JSONObject json;
							json = new JSONObject(result);
							String code = json.getString("code");
							String message = json.getString("message");
							// J000000 is the only code treated as success; any other code shows
							// the server's own message as a toast. A reply lacking code or message
							// raises JSONException, which is only logged, so the user sees just
							// the progress dialog closing.
							if (code.equals("J000000")) {
								CommonUtils.showToastMessage(getActivity(),
										getString(R.string.resetpass_success));
								mActivity.removeSingleFragment();
							} else {
								CommonUtils.showToastMessage(getActivity(),
										message);
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSONException", e);
						}
					} else {
						CommonUtils.showDialogMessage(getActivity(),
								getString(R.string.network_fail));
					}
				} catch (Exception e) {
					Log.e(TAG, "resetPass", e);
				}
			}
		}.execute(oldPass, newPass);
	}

	/**
	 * 判断文本框信息和密码格式
	 * 
	 * @param oldPassword
	 * @param stPassword
	 * @param stSurePassword
	 * @return
	 */
	private boolean editTextcheck(String oldPassword, String stPassword, String stSurePassword) {
		// Checks run in a fixed order and stop at the first failure, showing one dialog; only the
		// empty-field failures move focus. Example: old "abc", new "abc123", confirm "abc124"
		// passes every check until the last and shows the mismatch message.
		boolean flag = false;
		if (TextUtils.isEmpty(oldPassword)) {
			edResetOldPassword.requestFocus();
			CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_old_pass_err));
		} else if (TextUtils.isEmpty(stPassword)) {
			edResetPassword.requestFocus();
			CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_new_pass_err));
		} else if (!(stPassword.length() >= 6 && stPassword.length() <= 20)) {
			CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_passlenth_err));
		} else if (!isTruePass(stPassword)) {
			CommonUtils.showDialogMessage(getActivity(),getString(R.string.register_pass_num_en));
		} else if (TextUtils.isEmpty(stSurePassword)) {
			edResetSurePassword.requestFocus();
			CommonUtils.showDialogMessage(getActivity(),getString(R.string.register_passsure_err));
		} else if (!(stSurePassword.length() >= 6 && stSurePassword.length() <= 20)) {
			CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_sure_passlenth_err));
		} else if (!isTruePass(stSurePassword)) {
			CommonUtils.showDialogMessage(getActivity(),getString(R.string.register_pass_num_en));
		} else if (!TextUtils.equals(stSurePassword, stPassword)) {
			CommonUtils.showDialogMessage(getActivity(),getString(R.string.register_passdifferent_err));
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 判断密码格式
	 * 
	 * @param pass
	 * @return
	 */
	private boolean isTruePass(String pass) {
		// Returns true only when the password holds at least one ASCII digit and at least one
		// ASCII letter anywhere, because find searches for a match anywhere in the string; other
		// characters are allowed. "abc123" and "ab!12" give true, "123456" gives false.
		boolean flag = false;
		Pattern digitPattern = Pattern.compile("[0-9]+"); // 判断有没有数字
		Pattern letterPattern = Pattern.compile("[a-zA-Z]+");//判断有没有英文字母
		Matcher digitMatcher = digitPattern.matcher(pass);
		if(digitMatcher.find()){
			Matcher letterMatcher = letterPattern.matcher(pass);
			if(letterMatcher.find()){
				flag = true;
			}
		}
		return flag;
	}
}
