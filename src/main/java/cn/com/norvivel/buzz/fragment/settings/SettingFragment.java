/*
 * Builds the settings screen and opens a sub-fragment for each row tapped. Nickname, member number
 * and the verification row appear only when the stored login flag is set. updateUserInfo reads
 * login state and profile values from PreferencesUtils when the view is created, and again when
 * the user-info editor reports a changed name. The login/exit button either empties the back stack
 * and opens the login page, or asks for confirmation and posts a logout request on a background
 * task. On the success code the task clears the stored flag and cookie and replaces the screen
 * with the login page. Cache clearing runs DataCleanManager off the UI thread behind a progress
 * dialog.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabVisible;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.fragment.register.LoginFragment;
import cn.com.norvivel.buzz.fragment.settings.materiallib.MaterialLibFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.DataCleanManager;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment implements TabVisible {
    private final static String TAG = "SettingFragment";
    /**
     * Header block holding nickname and member number; shown only while the login flag is set.
     */
    private RelativeLayout rlTopContent;

    //昵称
    private TextView tvUserName;

    //会员编号
    private TextView tvMemberId;

    /**
     * Row that opens member verification; its visibility follows the stored verification value
     * while logged in.
     */
    private RelativeLayout rlMemberVeryfy;

	private RelativeLayout rlInform;

	private RelativeLayout rlUserInfo;

	private RelativeLayout rlProblem;
	private RelativeLayout rlFeedback;

	private RelativeLayout rlUpdate;

	private RelativeLayout rlClear;

	private Button btnLoginOrExit;

	private Resources resources;

    /**
     * Row for the material library, shown and hidden together with the header by updateUserInfo.
     */
    private RelativeLayout rlMaterialLib;

    @SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, null);
		resources = getResources();
		initView(view);
		return view;

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.settings_page);

		// Runs after onCreateView, so every view field assigned in initView is already set when
		// preferences are applied to them.
		updateUserInfo();
	}

	/**
	 * When logged out, only the header and material library rows are hidden and the button text
	 * changes. The nickname, member number and verification row keep whatever they held before,
	 * because they are written only in the logged-in branch.
	 */
	private void updateUserInfo() {
		if (PreferencesUtils.getBooleanFromSP(getActivity())) {
			rlTopContent.setVisibility(View.VISIBLE);
			rlMaterialLib.setVisibility(View.VISIBLE);
			tvUserName.setText(PreferencesUtils.getNickName(getActivity()));
			String memberId = PreferencesUtils.getMemberId(getActivity());
			// A null or empty stored member id shows the fixed placeholder text instead of a blank
			// field.
			if (TextUtils.isEmpty(memberId)) {
				tvMemberId.setText("无");
			} else {
				tvMemberId.setText(memberId);
			}
			btnLoginOrExit.setText(R.string.login_out);
			// A stored verification value of 2 hides the row; any other value shows it.
			if (PreferencesUtils.getMemberVeryfy(getActivity()) == 2) {
				rlMemberVeryfy.setVisibility(View.GONE);
			} else {
				rlMemberVeryfy.setVisibility(View.VISIBLE);
			}
		} else {
			rlTopContent.setVisibility(View.GONE);
			rlMaterialLib.setVisibility(View.GONE);
			btnLoginOrExit.setText(R.string.login);
		}
	}

	private void initView(View view) {

		rlTopContent = (RelativeLayout) view.findViewById(R.id.rl_top_content);
		rlUserInfo = (RelativeLayout) view.findViewById(R.id.rl_user_info);
		//昵称
		tvUserName = (TextView) view.findViewById(R.id.tv_username);
		//会员编号
		tvMemberId = (TextView) view.findViewById(R.id.tv_member_id);
		rlMemberVeryfy = (RelativeLayout) view
				.findViewById(R.id.rl_member_verify);
        rlMaterialLib = (RelativeLayout) view.findViewById(R.id.rl_materialLib);
		rlInform = (RelativeLayout) view.findViewById(R.id.rl_inform);
		rlProblem = (RelativeLayout) view.findViewById(R.id.rl_problem);
		rlFeedback = (RelativeLayout) view.findViewById(R.id.rl_feedback);
		rlUpdate = (RelativeLayout) view.findViewById(R.id.rl_update);
		rlClear = (RelativeLayout) view.findViewById(R.id.rl_clear);
		btnLoginOrExit = (Button) view.findViewById(R.id.btn_login_or_exit);
		// Every row and the button share this fragment as listener, so onClick dispatches on the
		// view id.
		rlUserInfo.setOnClickListener(this);
		rlMemberVeryfy.setOnClickListener(this);
        rlMaterialLib.setOnClickListener(this);
		rlInform.setOnClickListener(this);
		rlProblem.setOnClickListener(this);
		rlFeedback.setOnClickListener(this);
		rlUpdate.setOnClickListener(this);
		rlClear.setOnClickListener(this);
		// 退出登陆
		btnLoginOrExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_user_info :
			EditUserInfoFragment userInfoFragment = new EditUserInfoFragment();
			// The callback re-reads preferences, so the nickname shown here reflects an edit made
			// in the pushed editor.
			userInfoFragment.setOnUserNameUpdatedListener(new EditUserNameFragment.OnUserNameUpdatedListener() {
				@Override
				public void onUserNameUpdated() {
					updateUserInfo();
				}
			});
			mActivity.addFragment(userInfoFragment);
			break;
		case R.id.rl_member_verify:// 会员认证
			MemberVeryfyFragment memberveryfyFragment = new MemberVeryfyFragment();
			mActivity.addFragment(memberveryfyFragment);
			break;
		case R.id.rl_inform:
			InformFragment informFragment = new InformFragment();
			mActivity.addFragment(informFragment);
			break;
		case R.id.rl_problem:// 常见问题
			ProblemFragment problemFragment = new ProblemFragment();
			mActivity.addFragment(problemFragment);
			break;

        case R.id.rl_materialLib:
            MaterialLibFragment materialLibFragment = new MaterialLibFragment();
            mActivity.addFragment(materialLibFragment);
            break;
		case R.id.rl_feedback:// 意见反馈
			FeedBackFragment feedBackFragment = new FeedBackFragment();
			mActivity.addFragment(feedBackFragment);
			break;
		case R.id.rl_update:
			CheckUpdateFragment checkUpdateFragment = new CheckUpdateFragment();
			mActivity.addFragment(checkUpdateFragment);
			break;
		case R.id.rl_clear:// 清空缓冲
			dataClean();
			break;
		case R.id.btn_login_or_exit:
			// The stored login flag, not the button label, decides between going to the login page
			// and confirming logout.
			if (!PreferencesUtils.getBooleanFromSP(getActivity())) {
				// The back stack is emptied first, so the login page is added on top of nothing
				// left from the settings flow.
				mActivity.removeALlFragmentInBackStack();
				LoginFragment loginFragment = new LoginFragment();
				mActivity.addFragment( loginFragment);
			} else {
				showDialog();
			}
			break;
		}
	}

	private void verifyMember() {
		// Posts to the validation endpoint with no form fields. Result 0 means some response
		// arrived and 1 means a null response or an exception; onPostExecute maps these to a toast
		// or a network error dialog.
		new AsyncTask<Void, Void, Integer>() {
			// Set only when the reply parses as JSON with a code field; otherwise it stays null.
			private String code;

			@Override
			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(), "Load...");
			}

			protected Integer doInBackground(Void... arg0) {
				try {
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					String result = httpUtils.doPost(
			                "https://club.example/v1/member/validate", null,
							"utf-8", getActivity());
					Log.d(TAG,"API:https://club.example/v1/member/validate");
					Log.d(TAG,"return_json:"+result);
					if (result != null) {
						try {
							// 提取JSON
							JSONObject obj = new JSONObject(result);
							code = obj.getString("code");
						} catch (JSONException e) {
							Log.e(TAG,"JSONException", e);
						}
						// Returns 0 even when parsing failed, so onPostExecute cannot tell a bad
						// body from a good one except through code.
						return 0;
					} else {
						return 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "AsyncTask doInBackground error in function verifyMember()", e);
					return 1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Everything, including the code comparison when code was never set, is inside
				// this try, so any exception while showing the result is logged instead of
				// propagating.
				try {
					ProgressHelper.getInstance().cancel(getActivity());
					switch (result) {
						case 0:
							if (code.equals("J000000")) {
								CommonUtils.showToastMessage(getActivity(),
										resources
												.getString(R.string.member_verify_success));
							} else {
								CommonUtils.showToastMessage(getActivity(), resources
										.getString(R.string.member_verify_error));
							}
							break;
						case 1:
							CommonUtils.showDialogMessage(
									getActivity(),
									resources.getString(R.string.setting_loginout_internet_error));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					Log.e(TAG, "AsyncTask onPostExecute error in function verifyMember()", e);
				}
			}
		}.execute();
	}

	/**
	 * Confirmation dialog for logout. The negative button does nothing beyond the dialog's own
	 * dismissal, and only the positive button starts loginOut.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(resources.getString(R.string.setting_loginout));
		builder.setNegativeButton(
				resources.getString(R.string.setting_loginout_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
		builder.setPositiveButton(resources.getString(R.string.setting_loginout_submit),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						loginOut();
					}
				});
		builder.show();
	}

	/**
	 * Same shape as verifyMember but against the logout endpoint: 0 for any response, 1 for a null
	 * response or an exception, with the status code kept in a field for onPostExecute.
	 */
	private void loginOut() {
		new AsyncTask<Void, Void, Integer>() {
			private String code;

			@Override
			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(), "Load...");
			}

			protected Integer doInBackground(Void... arg0) {
				try {
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					String resut = httpUtils.doPost(
							"https://club.example/user/logout", null,
							"utf-8", getActivity());
					Log.d(TAG,"API:https://club.example/user/logout");
					Log.d(TAG,"return_json:"+resut);
					if (resut != null) {
						try {
							code = new JSONObject(resut).getString("code");
						} catch (JSONException e) {
							Log.e(TAG,"JSONException", e);
						}
						return 0;
					} else {
						return 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "AsyncTask doInBackground error in function loginOut()", e);
					return 1;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				try {
					ProgressHelper.getInstance().cancel(getActivity());
					switch (result) {
						case 0:
							if (code.equals("J000000")) {
								// On success the steps run in this order: clear the login flag,
								// show the toast, empty the back stack, replace with the login
								// page, then clear the stored request cookie.
								PreferencesUtils.saveBooleanToSP(getActivity(),false);
								CommonUtils.showToastMessage(getActivity(), resources
										.getString(R.string.setting_loginout_success));
								mActivity.removeALlFragmentInBackStack();
								LoginFragment fragment = new LoginFragment();
								mActivity.replaceFragment(fragment);
								//退出登录把cookie置为空
								PreferencesUtils.setRequestCookie(getActivity(), null);
							} else {
								CommonUtils.showToastMessage(getActivity(),
										resources.getString(R.string.setting_loginout_error));
							}
							break;
						case 1:
							CommonUtils.showDialogMessage(
									getActivity(),
									resources.getString(R.string.setting_loginout_internet_error));
							break;
						default:
							break;
					}
				} catch (Exception e) {
					// Logs any exception raised while handling the result, such as a null code
					// when the reply had no parsable code field.
					Log.e(TAG, "AsyncTask onPostExecute error in function loginOut()", e);
				}
			}
		}.execute();
	}

	/**
	 * 清除缓存
	 */

	public void dataClean() {
		// Cleaning runs off the UI thread between a progress dialog shown in onPreExecute and
		// closed in onPostExecute.
		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(),
						resources.getString(R.string.setting_clear));
			}

			@Override
			protected Boolean doInBackground(Void... arg0) {
				try {
					DataCleanManager.cleanApplicationData(getActivity());
				} catch (Exception e) {
					// An exception during cleaning is only logged and the task still returns true,
					// so the success toast is shown either way.
					Log.e(TAG, "AsyncTask doInBackground error in function dataClean()", e);
				}
				return true;
			}

			protected void onPostExecute(Boolean result) {
				try {
					ProgressHelper.getInstance().cancel(getActivity());
					if (result) {
						CommonUtils.showToastMessage(getActivity(), resources
								.getString(R.string.setting_clear_success));

					} else {

						CommonUtils.showToastMessage(getActivity(),
								resources.getString(R.string.setting_clear_error));
					}
				} catch (Exception e) {
					Log.e(TAG, "AsyncTask onPostExecute error in function dataClean()", e);
				}
			}
		}.execute();

	}
}
