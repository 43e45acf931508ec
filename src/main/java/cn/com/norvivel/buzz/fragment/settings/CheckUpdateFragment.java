/*
 * Shows the installed version name and lets the user open the user agreement or ask the server
 * whether a newer build exists. onCreateView reads versionCode and versionName from the package
 * manager before initView, because initView displays versionName and onClick sends versionCode.
 * checkVersion runs a GET request in an AsyncTask and keeps the raw reply in a task field for
 * onPostExecute. Depending on the response code it shows a toast, an UpdateDialog carrying the
 * release label and download URL, or the server's message. showNotification builds a notification
 * whose tap starts DownloadService with a given URL.
 */
package cn.com.norvivel.buzz.fragment.settings;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.widgets.UpdateDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateFragment extends BaseFragment {
	private static final String TAG = "CheckUpdateFragment";
	/**
	 * Stays 0 and versionName stays null if the package lookup fails.
	 */
	int versionCode;
	String versionName;
	private TextView tvAgreement, tvVersion;
	private Button btnCheckUpdate;
	/**
	 * Cached in onCreateView so the task callbacks can read strings.
	 */
	private Resources resources;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_check_update, null);
		// Looks up this app's own package with flags 0, which is enough for versionCode and
		// versionName.
		try {
			PackageInfo info = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException", e);
		}
		resources = getActivity().getResources();
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleText(R.string.about_app);
	}

	/**
	 * 初始化控件
	 * 
	 * @param view
	 */
	private void initView(View view) {
		tvAgreement = (TextView) view.findViewById(R.id.tv_agreement);
		tvVersion = (TextView) view.findViewById(R.id.tv_version);
		btnCheckUpdate = (Button) view.findViewById(R.id.btn_check_update);
		btnCheckUpdate.setOnClickListener(this);
		tvAgreement.setOnClickListener(this);
		tvVersion.setText(versionName);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_check_update:
			// Sends the installed versionCode and device type 1, which travel as strings in
			// versionNum and deviceType.
			checkVersion(versionCode, Integer.parseInt("1"));
			break;

		case R.id.tv_agreement:
			UserAgreementFragment userAgreementFragment = new UserAgreementFragment();
			mActivity.addFragment(userAgreementFragment);
			break;
		}
	}

	/**
	 * 
	 * @param version
	 *            当前版本
	 * @param type
	 *            设备类型:1---android
	 */
	private void checkVersion(final int version, final int type) {
		// Without a network no request is made and only the network-failure dialog is shown.
		if (CommonUtils.isNetworkAvailable(getActivity())) {
			new AsyncTask<Integer, Void, Boolean>() {
				// Holds the reply because doInBackground returns only whether a body arrived.
				private String json;

				@Override
				protected void onPreExecute() {
					ProgressHelper.getInstance().show(
							getActivity(),
							resources
									.getString(R.string.check_update_load));
				}

				@Override
				protected Boolean doInBackground(Integer... params) {
					Boolean flag = false;
					try {
						CookieHttpUtils httpUtils = new CookieHttpUtils();
						Map<String, String> parms = new HashMap<String, String>();
						// params follow the execute arguments in order, version then type;
						// marketId is always the fixed value 4.
						parms.put("versionNum", "" + params[0]);
						parms.put("deviceType", "" + params[1]);
						parms.put("marketId", "4");
						json = httpUtils
								.doGet(
										"https://api.update.example/v1/version/check",
										parms, "UTF-8", mActivity);
						Log.d(TAG, "API:https://api.update.example/v1/version/check");
						Log.d(TAG, "return_json:" + json);
						// flag is true only when a body came back; an exception leaves it false,
						// which shows the check-update error dialog.
						if (json != null) {
							flag = true;
						} else {
							flag = false;
						}
					} catch (Exception e) {
						Log.e(TAG, "checkVersion", e);
					}
					return flag;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					try {
						ProgressHelper.getInstance().cancel(getActivity());
						if(result){
							try {
								JSONObject jsonObject = new JSONObject(json);
								String statusCodes = jsonObject.getString("code");
								String message = jsonObject.getString("message");
								// J000012 shows the no-update toast, J000013 reads versionLabel
								// and updateUrl from the nested result object, and any other code
								// shows the server message in a dialog.
								if (statusCodes.equals("J000012")) {
									CommonUtils.showToastMessage(getActivity(), resources
											.getString(R.string.check_update_no));
								} else if (statusCodes.equals("J000013")){
									
									JSONObject resultJson = jsonObject.getJSONObject("result");
									
									CommonUtils.showToastMessage(getActivity(), resources
											.getString(R.string.check_update_yes));
									
									String content = resultJson.getString("versionLabel");
									String apkUrl = resultJson.getString("updateUrl");
									showDialog(content, apkUrl);
								} else {
									CommonUtils.showDialogMessage(getActivity(),message);
								}
							} catch (JSONException e) {
								Log.e(TAG, "checkupdate_json error", e);
							}
						} else {
							CommonUtils.showDialogMessage(
									getActivity(),
									resources
											.getString(R.string.check_update_error));
						}
					} catch (Exception e) {
						Log.e(TAG, "checkVersion", e);
					}
				}
			}.execute(version, type);
		} else {
			CommonUtils.showDialogMessage(getActivity(),
					getString(R.string.network_fail));
		}
	}

	/**
	 * Passes the label and URL to UpdateDialog through its arguments under the keys message and
	 * updateUrl, and shows it with no tag.
	 */
	public void showDialog(String content, String apkUrl) {
		UpdateDialog newFragment = new UpdateDialog();
		Bundle bundle = new Bundle();
		bundle.putString("message", content);
		bundle.putString("updateUrl", apkUrl);
		newFragment.setArguments(bundle);
		newFragment.show(mActivity.getSupportFragmentManager(), null);
	}

	@SuppressLint("NewApi")
	public void showNotification(String content, String apkUrl) {

		Intent myIntent = new Intent(mActivity, DownloadService.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The extra key updateUrl matches the one DownloadService reads.
		myIntent.putExtra("updateUrl", apkUrl);

		// Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent and replaces its extras,
		// so the newest URL is the one used.
		PendingIntent pendingIntent = PendingIntent.getService(mActivity, 0,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		int smallIcon = mActivity.getApplicationInfo().icon;
		Notification notification = new NotificationCompat.Builder(mActivity)
				.setTicker(getString(R.string.check_update_yes))
				.setContentTitle(getString(R.string.check_update_yes))
				.setContentText(content).setSmallIcon(smallIcon)
				.setContentIntent(pendingIntent).build();
		// Assigning rather than OR-ing replaces any flags the builder set; FLAG_AUTO_CANCEL
		// removes the notification when it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) mActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// DownloadService also posts with id 0 from the same app, so its progress notification
		// replaces this one.
		notificationManager.notify(0, notification);
	}
}
