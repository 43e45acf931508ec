/*
 * Collects a member number and a phone number, checks both are filled in and that the network is
 * up, then posts them as the ucode and mobile form fields to the member validation endpoint on a
 * background task. The click handler does the checks and hands the two strings to send. The
 * AsyncTask in send shows a progress dialog, runs the request off the UI thread, and back on the
 * UI thread parses code and message from the JSON reply. The success status string shows the
 * message as a toast and pops this fragment, and any other code shows the message in a dialog.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.content.Context;
import android.content.res.Resources;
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
import android.widget.Toast;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberVeryfyFragment extends BaseFragment {
	/**
	 * Tag used for every log line written by this fragment and its background task.
	 */
	private static String TAG=MemberVeryfyFragment.class.getSimpleName();
	private EditText member_number, phone_number;
	private Resources resources;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_memberverfy, null);
		initView(view);
		// Kept in a field because send and its task callbacks read strings from it long after
		// onCreateView has returned.
		resources = getResources();
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.member_veryfy_set);
	}

	private void initView(View view) {

		Button bt_veryfy = (Button) view.findViewById(R.id.btn_memberveryfy);
		// Both buttons use the fragment itself as listener, so clicks arrive in onClick and are
		// told apart by view id.
		bt_veryfy.setOnClickListener(this);
		Button bt_veryfyback = (Button) view
				.findViewById(R.id.btn_memberveryfy_back);
		bt_veryfyback.setOnClickListener(this);
		member_number = (EditText) view.findViewById(R.id.et_membernumber);
		phone_number = (EditText) view.findViewById(R.id.et_phonenumber);
	}

	public void onClick(View v) {
		super.onClick(v);
		// For the confirm button the checks run in order: empty member number, then empty phone
		// number, then connectivity. Only the first failing check is reported, and send runs only
		// when all three pass.
		switch (v.getId()) {
		// 返回
		case R.id.btn_memberveryfy_back:
			// peekDecorView returns null when the window has no decor view yet; then there is no
			// window token to hide the keyboard from, so that step is skipped before the fragment
			// is removed.
			View view = mActivity.getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏软键盘
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			mActivity.removeSingleFragment();
			break;
		// 确认
		case R.id.btn_memberveryfy:
			if (TextUtils.isEmpty(member_number.getText())) {
				CommonUtils.showDialogMessage(getActivity(),
						resources.getString(R.string.member_number_null));
			} else if (TextUtils.isEmpty(phone_number.getText())) {
				CommonUtils.showDialogMessage(getActivity(),
						resources.getString(R.string.phone_number_null));
			} else {
				if (CommonUtils.isNetworkAvailable(getActivity())) {
					send(member_number.getText().toString(), phone_number
							.getText().toString());
				} else {
					CommonUtils.showDialogMessage(getActivity(),getString(R.string.network_fail));
				}
			}
			break;
		}
	}

	private void send(final String membernumber, final String phonenumber) {
		// The strings go in as varargs, so strings[0] is the member number and strings[1] the
		// phone number, matching the order passed to execute below.
		new AsyncTask<String, Void, Boolean>() {
			// Raw response text, written on the background thread and read in onPostExecute after
			// doInBackground has returned.
			private String json;

			protected void onPreExecute() {
				ProgressHelper.getInstance().show(getActivity(),
						resources.getString(R.string.feed_back_load));
			}

			@Override
			protected Boolean doInBackground(String... strings) {
				Boolean answered;
				try {
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("ucode", strings[0]);
					maps.put("mobile", strings[1]);
					json = httpUtils.doPost("https://club.example/v1/member/validate",
							maps, "utf-8",mActivity);
					Log.d(TAG,"API:https://club.example/v1/member/validate");
					Log.d(TAG,"return_json:"+json);
					// A null response counts as failure; any non-null body counts as answered,
					// even one that is not JSON, and is parsed later on the UI thread.
					if (json != null) {
						answered = true;
					} else {
						answered = false;
					}
				} catch (Exception e) {
					Log.e(TAG," AsyncTask doInBackground error in function send()",e);
					answered = false;
				}
				return answered;
			}

			protected void onPostExecute(Boolean aBoolean) {
				// The progress dialog is cancelled before any branch, so it closes on success, on
				// an error reply and on a failed request alike.
				ProgressHelper.getInstance().cancel(getActivity());
				if (aBoolean) {
					String statusCodes = "";
					String message = "";
					try {
						JSONObject jsonObject = new JSONObject(json);
						statusCodes = jsonObject.getString("code");
						message = jsonObject.getString("message");
						// Only an exact match with this status string counts as success; any other
						// code, including an empty one, has its message shown in a dialog.
						if (statusCodes.equals("J000000")) {
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							// 回到前一个fragment
							mActivity.removeSingleFragment();
						} else {
							CommonUtils.showDialogMessage(getActivity(),	message);
						}
					} catch (JSONException e) {
						// A reply that is not JSON or lacks code or message is only logged here,
						// and the user sees no message because the progress dialog is already
						// closed.
						Log.e(TAG,"json error", e);
					}
				} else {
					CommonUtils.showDialogMessage(getActivity(),resources.getString(R.string.feed_back_submit_error));
				}
			}
		}.execute(membernumber, phonenumber);
	}

}
