/*
 * Runs a two-step phone registration screen. The first press of the register button posts the
 * phone number; once that reply carries code J000000, the same button posts the phone and the
 * typed code to activate the account. The inputTag field selects the step, and register_id, taken
 * from the first reply, is what the resend button posts to ask for a new code. Each network call
 * runs in its own AsyncTask, which shows a progress dialog, parses the JSON reply off the UI
 * thread and reacts in onPostExecute. A successful activation logs in with the phone and code,
 * stores the user's details in preferences and opens RegistSuccessFragment; a failed login falls
 * back to LoginFragment.
 */
package cn.com.norvivel.buzz.fragment.register;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.fragment.settings.UserAgreementFragmentFromRegisterPage;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseFragment {

	private static final String TAG = "RegisterFragment";

	private EditText edPhone;
	private EditText edCode;

	private Button btRegister;
	private Button btResendMesage;
	private TextView tvLogin;
	private TextView userAgreementTv;
	private ImageView lineTagBg;
	/**
	 * True while the screen asks for the phone number; registerUser sets it to false after the
	 * J000000 reply, and from then on the register button submits the code instead.
	 */
	private boolean inputTag = true;
	private LinearLayout lineCode;
	private LinearLayout linePhone;
	/**
	 * Built in initView for 120 s and started by registerUser and resendMesage, so the resend
	 * button stays disabled while it runs.
	 */
	private MyCountDownTimer counttdowntimer; // 倒计时
	private LinearLayout line_login;
	/**
	 * Written by registerUser's background task from the reply's result object and read by the
	 * resend click; it stays null until a registration reply has supplied it.
	 */
	private String register_id;
	private TextView mTipMessageTv;
	private CheckBox agreeCheckBox;
	private RelativeLayout userAgreementLayout;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.register, null);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.register_page);
	}

	private void initView(View view) {
		// 120000 ms total with a tick every 1000 ms gives a 120-tick countdown; it is created
		// here, before any request can start it.
		counttdowntimer = new MyCountDownTimer(120000, 1000);
		tvLogin = (TextView) view.findViewById(R.id.tv_register_login);
		edPhone = (EditText) view.findViewById(R.id.register_ed_phone);
		btRegister = (Button) view.findViewById(R.id.register_bt_register);
		btResendMesage = (Button) view.findViewById(R.id.register_bt_resend_message);
		edCode = (EditText) view.findViewById(R.id.register_ed_code);
		lineCode = (LinearLayout) view.findViewById(R.id.line_code);
		linePhone = (LinearLayout) view.findViewById(R.id.line_phone);
		lineTagBg = (ImageView) view.findViewById(R.id.line_tag_bg);
		line_login = (LinearLayout) view.findViewById(R.id.line_login);
		agreeCheckBox = (CheckBox) view.findViewById(R.id.agreeCheckBox);
		userAgreementTv = (TextView) view.findViewById(R.id.userAgreementTv);
		userAgreementLayout = (RelativeLayout)view.findViewById(R.id.userAgreementLayout);
		mTipMessageTv = (TextView) view.findViewById(R.id.mTipMessageTv);

		tvLogin.setOnClickListener(this);
		userAgreementTv.setOnClickListener(this);
		btResendMesage.setOnClickListener(this);
		// The register button gets this fragment as its click listener only while the agreement
		// box is checked, so unchecking it both greys the button and removes the handler.
		agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					btRegister.setBackgroundResource(R.drawable.common_button_bg);
					btRegister.setClickable(true);
					btRegister.setOnClickListener(RegisterFragment.this);
				}else{
					btRegister.setBackgroundResource(R.drawable.common_button_bg_disable);
					btRegister.setClickable(false);
					btRegister.setOnClickListener(null);


				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The base fragment's handling runs first, then the cases below.
		super.onClick(v);

		switch (v.getId()) {

			case R.id.tv_register_login:
				// Hides the keyboard before popping this page so it does not stay over the
				// previous screen.
				CommonUtils.exitKeyboard(getActivity());
				mActivity.removeSingleFragment();
				break;
			case R.id.userAgreementTv:
				// Recolours the agreement link to mark it as visited, then pushes the agreement
				// page on top of this one.
				userAgreementTv.setTextColor(Color.parseColor("#ffa077eb"));
				UserAgreementFragmentFromRegisterPage userAgreementFragment = new UserAgreementFragmentFromRegisterPage();
				mActivity.addFragment(userAgreementFragment);
				break;
			case R.id.register_bt_resend_message:
				// Passes the current register_id, which is null if no registration reply has set
				// it yet.
				resendMesage(register_id);
				break;
			case R.id.register_bt_register:
				CommonUtils.exitKeyboard(getActivity());
				String inputPhone = edPhone.getText().toString();
				String inputCode = edCode.getText().toString();
				// Step one needs a non-empty phone; step two needs a non-empty code and still
				// sends the phone field's text with it.
				if (inputTag) {
					if (!TextUtils.isEmpty(inputPhone)) {
						CommonUtils.exitKeyboard(getActivity());
						registerUser(inputPhone);
					} else {
						CommonUtils.showDialogMessage(getActivity(), getString(R.string.login_put_phone_err));
					}
				} else {
					// Keeps the code row shown in step two even if something hid it.
					lineCode.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(inputCode)) {
						CommonUtils.exitKeyboard(getActivity());
						registerCode(inputPhone, inputCode);
					} else {
						CommonUtils.showDialogMessage(getActivity(), getString(R.string.register_hint_authcode));
					}
				}
				break;
			default:
				break;
		}
	}

	private void registerCode(final String inputPhone, final String inputCode) {
		// Result 0 means a response body with a code came back, even if the rest of its JSON could
		// not be read; 1 means no body, a body without a code, or an exception while sending.
		new AsyncTask<Void, Void, Integer>() {

			private String code;
			private String message;
			private String nickname;

			// The dialog opened here is closed at the top of onPostExecute, so each request pairs
			// one show with one cancel.
			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(), getString(R.string.network_loads));
			};

			@Override
			protected Integer doInBackground(Void... params) {

				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("mobile", inputPhone);
					// The entered code goes out under the key detaultPassword, and the same value
					// is later used as the login password in doLogin.
					param.put("detaultPassword", inputCode);

					CookieHttpUtils mCookieHttpUtils = new CookieHttpUtils();
					String resp = mCookieHttpUtils.doPost("https://api.kidsclub.example/v1/club/activate", param,
							"utf-8", mActivity);

					System.out.println("resp" + resp);
					if (resp != null) {

						try {
							JSONObject jsonObject = new JSONObject(resp);
							code = jsonObject.getString("code");
							message = jsonObject.getString("message");
							JSONObject resaltjson = jsonObject.getJSONObject("result");
							nickname = resaltjson.getString("qiaohu_nickname");

						} catch (JSONException e) {
							Log.e(TAG, "API response with unrecognized json data.", e);
							Log.i(TAG, resp);
						}
						return code != null ? 0 : 1;
					} else {
						return 1;
					}

				} catch (Exception e) {
					Log.e(TAG, "registerCode AsyncTask doINBackground error", e);
				}

				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				try {
					ProgressHelper.getInstance().cancel(getActivity());
					switch (result) {
						case 0:
							// Result 0 is only returned when code was read, so code is non-null
							// here.
							if (code.equals("J000000")) {
								CommonUtils.showToastMessage(getActivity(), getString(R.string.register_success));
								// Logs in straight away with the phone as the first argument and
								// the code as the password.
								doLogin(inputPhone, inputCode);
							} else {
								CommonUtils.showToastMessage(getActivity(), message);
							}
							break;
						case 1:
							CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					Log.e(TAG, "registerCode AsyncTask onPostExecute error", e);
				}
			}

		}.execute();
	}

	/**
	 * Logs in after activation and turns the reply into stored user state; on any other outcome,
	 * whether a different code, no reply or a missing field, it clears the back stack and shows
	 * LoginFragment.
	 */
	private void doLogin(final String mNickname,final String mPassword) {
		new AsyncTask<Void, Void, Integer>() {

			private String code;
			private String message;
			private JSONObject results;

			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(), getString(R.string.network_loads));
			};
			@Override
			protected Integer doInBackground(Void... params) {

				try {
					// The login request is built and sent by CommonRequest with the phone and code
					// passed in.
					String resp = CommonRequest.requestLogin(getActivity(), mNickname, mPassword);
					System.out.println("resp" + resp);
					if (resp != null) {
						try {
							JSONObject jsonObject = new JSONObject(resp);
							code = jsonObject.getString("code");
							message = jsonObject.getString("message");
							results = jsonObject.getJSONObject("result");
						} catch (JSONException e) {
							Log.e(TAG, "API response with unrecognized json data.", e);
							Log.i(TAG, resp);
						}
						// Returns 0 whenever a code was read, even if the result object was not,
						// so onPostExecute must cope with results being null.
						return code != null ? 0 : 1;
					} else {
						return 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "doLogin", e);
				}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {

				try {
					ProgressHelper.getInstance().cancel(getActivity());
					switch (result) {
						case 0:
							if (code.equals("J000000")) {
								try {
									// Each getInt or getString throws JSONException when its field
									// is missing, which sends the flow to the catch that opens
									// LoginFragment.
									Integer usertype = results.getInt("userType");
									Integer nicknamefix = results.getInt("hasFixed");
									String userId = results.getString("userId");
									String nickname = results.getString("nickname");

									// cityId is read in its own try so that a missing or
									// non-numeric cityId only skips storing the city and does not
									// abort the login.
									try {
										Integer cityId = results.getInt("cityId");
										if(cityId == null){
											PreferencesUtils.setCityId(getActivity(), -1);
										}else{
											PreferencesUtils.setCityId(getActivity(), cityId);
										}
									} catch (Exception e) {
										Log.e(TAG, "doLogin cityId error", e);
									}
									PreferencesUtils.setUserID(getActivity(), userId);
									PreferencesUtils.saveNickName(getActivity(), nickname);
									PreferencesUtils.saveMemberId(getActivity(), results.getString("ucode"));
									PreferencesUtils.setMemberVeryfy(getActivity(), usertype);
									// hasFixed is compared as a number: 1 records the nickname as
									// already edited, and any other value, such as 0, records it
									// as not edited.
									if (nicknamefix == 1) {
										PreferencesUtils.setNickNameEditedAready(getActivity(), true);
									} else {
										PreferencesUtils.setNickNameEditedAready(getActivity(), false);
									}
									PreferencesUtils.saveBooleanToSP(getActivity(), true);
									PreferencesUtils.setRequestCookie(getActivity(), "cookie");

									// The nickname from the login reply is handed to the success
									// page under the key username.
									RegistSuccessFragment fragment = new RegistSuccessFragment();
									Bundle bundle = new Bundle();
									bundle.putString("username", nickname);
									fragment.setArguments(bundle);
									// Removes this page first so the success page replaces it
									// instead of stacking on top.
									mActivity.removeSingleFragment();
									mActivity.addFragment(fragment);
								} catch (JSONException e) {
									Log.e(TAG, "doLogin", e);
									mActivity.removeALlFragmentInBackStack();
									mActivity.addFragment(new LoginFragment());
								}
							} else {
								// A login code other than J000000 goes to the login page as well,
								// with the back stack emptied first.
								mActivity.removeALlFragmentInBackStack();
								mActivity.addFragment(new LoginFragment());
							}
							break;
						case 1:
							mActivity.removeALlFragmentInBackStack();
							mActivity.addFragment(new LoginFragment());
							break;
						default:
							break;
					}
				} catch (Exception e) {
					Log.e(TAG, "doLogin", e);
				}
			}

		}.execute();
	}

	/**
	 * Asks the server to send the code again for the given registration; the value passed to
	 * execute becomes params[0] in the background task.
	 */
	private void resendMesage(final String registerId) {
		new AsyncTask<String, Void, Integer>() {

			private String code;
			private String message;

			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(), getString(R.string.network_loads));
			};

			@Override
			protected Integer doInBackground(String... params) {

				try {
					Map<String, String> param = new HashMap<String, String>();
					Log.i(TAG, "www+" + params[0]);
					// The server identifies the registration by the id from the first step, not by
					// the phone number.
					param.put("registerId", params[0]);

					CookieHttpUtils mCookieHttpUtils = new CookieHttpUtils();
					String resp = mCookieHttpUtils.doPost("https://api.kidsclub.example/v1/club/defaultPassword/resend",
							param, "utf-8", mActivity);

					System.out.println("resp" + resp);
					if (resp != null) {

						try {
							JSONObject jsonObject = new JSONObject(resp);
							code = jsonObject.getString("code");
							message = jsonObject.getString("message");

						} catch (JSONException e) {
							Log.e(TAG, "API response with unrecognized json data.", e);
							Log.i(TAG, resp);
						}

						// A reply without a code counts as a failure and shows the network-failure
						// dialog.
						return code != null ? 0 : 1;
					} else {
						return 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "Resend Message AsyncTask doINBackground error", e);
				}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {

				try {
					ProgressHelper.getInstance().cancel(getActivity());
					switch (result) {
						case 0:
							if (code.equals("J000000")) {
								// Restarts the 120-second countdown, which disables the resend
								// button again until onFinish.
								counttdowntimer.start();
							} else {
								CommonUtils.showToastMessage(getActivity(), message);
							}
							break;
						case 1:
							CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					Log.e(TAG, "Resend Message AsyncTask onPostExecute error", e);
				}
			}

		}.execute(register_id);
	}

	/**
	 * Posts the phone number to start a registration; on J000000 it moves the screen to the code
	 * step and starts the resend countdown.
	 */
	private void registerUser(final String inputPhone) {

		new AsyncTask<Void, Void, Integer>() {

			private String code;
			private String message;

			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(), getString(R.string.network_loads));
			};

			@Override
			protected Integer doInBackground(Void... params) {

				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("mobile", inputPhone);
					CookieHttpUtils mCookieHttpUtils = new CookieHttpUtils();
					String resp = mCookieHttpUtils.doPost("https://api.kidsclub.example/v1/club/regist", param, "utf-8",
							mActivity);
					System.out.println("resp" + resp);
					if (resp != null) {
						try {
							JSONObject jsonObject = new JSONObject(resp);
							code = jsonObject.getString("code");
							message = jsonObject.getString("message");

							JSONObject resaltjson = jsonObject.getJSONObject("result");
							// register_id is set only when the result object holds it; otherwise
							// the previous value stays, while the code that was already read still
							// yields result 0.
							register_id = resaltjson.getString("register_id");

						} catch (JSONException e) {
							Log.e(TAG, "API response with unrecognized json data.", e);
							Log.i(TAG, resp);

						}
						return code != null ? 0 : 1;
					} else {
						return 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "registerUser AsyncTask doInBackground error", e);
				}
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {

				try {
					ProgressHelper.getInstance().cancel(getActivity());
					switch (result) {
						case 0:
							if (code.equals("J000000")) {
								// From here on, register clicks take the code branch of onClick.
								inputTag = false;
								lineCode.setVisibility(View.VISIBLE);
								linePhone.setVisibility(View.GONE);
								btResendMesage.setVisibility(View.VISIBLE);
								lineTagBg.setBackgroundResource(R.drawable.register_1);
								line_login.setVisibility(View.GONE);
								// These two hint views are looked up through the activity, not
								// through the fragment's own view, so they must exist in the
								// activity's current hierarchy or this throws and is logged by the
								// catch below.
								getActivity().findViewById(R.id.mTipInitialPassWordTv).setVisibility(View.VISIBLE);
								getActivity().findViewById(R.id.mTipInputPasswordTv).setVisibility(View.VISIBLE);
								// Relabels the register button as the submit action for the code
								// step.
								btRegister.setText("提交");
								userAgreementLayout.setVisibility(View.GONE);
								// Starts the countdown right after the first code is sent, so
								// resend is unavailable for the first 120 seconds.
								counttdowntimer.start();
							} else {
								CommonUtils.showToastMessage(getActivity(), message);
							}
							break;
						case 1:
							CommonUtils.showDialogMessage(getActivity(), getString(R.string.network_fail));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					Log.e(TAG, "registerUser AsyncTask onPostExecute error", e);
				}
			}

		}.execute();
	}

	/**
	 * Drives the resend button's label and clickability: it is disabled on every tick and enabled
	 * again only when the countdown ends.
	 */
	class MyCountDownTimer extends CountDownTimer {

		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * 计时完毕时触发
		 */
		@Override
		public void onFinish() {
			// Clears the seconds suffix and lets the user ask for a new code.
			btResendMesage.setText("再发送");
			btResendMesage.setClickable(true);
		}

		/**
		 * 计时过程显示
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			Log.i("MainActivity", millisUntilFinished + "");
			// Whole seconds are shown by integer division; for example 119500 ms left shows 119s,
			// and the last tick before onFinish can show 0s.
			btResendMesage.setText("再发送" + "(" + millisUntilFinished / 1000 + "s)");
			btResendMesage.setClickable(false);
		}
	}

}
