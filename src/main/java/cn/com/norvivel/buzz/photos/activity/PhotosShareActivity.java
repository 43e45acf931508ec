/*
 * Shows a photo that is either a local file or an already uploaded one, lets the user edit its
 * title and choose PC publishing, and sends every share button tap through a server login check
 * first. When logged in, the tap either shares at once, or first uploads the local file or updates
 * the remote title, then replays the same button through ShareView.performClick. The fields
 * isLocal, path, thumbnaiPath, photoId and stTitle describe the current photo; a successful upload
 * switches them to the remote values through setIsLocal. A progress dialog shown during the login
 * check is cancelled on failure paths and in onResume.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.https.HttpUploadFile;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.PreferencesUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.widgets.ShareView;
import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维基相册中的分享 未登录,显示是,调用登录
 */
public class PhotosShareActivity extends Activity implements CommonConst,
		View.OnClickListener, APIValue {

	/**
	 * Class Name
	 */
	private static final String TAG = "PhotosShareActivity";

	private boolean isLocal = true; // 是否是本地图片
	private ImageView ivShaveImage; // 分享图片
	private EditText edTitle;

	private RelativeLayout photoBack;
	private RelativeLayout rtHome;

	private ShareView shareView;

	private String path;
	private String thumbnaiPath;
	private String currentTime;
	private String photoTag;// 标签
	private String photoTagDate;// 标签时间

	private String mark;
	String photoId;
	/**
	 * Title last known to the server; isTitleNotChanged compares against it and it is replaced
	 * after a successful upload or title update.
	 */
	private String stTitle;

	private CheckBox shareToPCCheckBox;
	/**
	 * Sent with both the upload and the title update; only the checkbox listener changes it, so it
	 * follows the checkbox only after a toggle.
	 */
	private String shareToPc = "1"; // 是否同时在PC端发布图片: 0表示不发布; 1表示发布，默认为1
	private RelativeLayout imageRLayout;
	private int screenWidth;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Every listed share button runs the login check first; other ids are ignored.
	 */
	private ShareView.OnShareBtnClickListener listener = new ShareView.OnShareBtnClickListener() {
		@Override
		public void onBtnClick(View v) {
			switch (v.getId()) {
			case R.id.bt_sharesina:
			case R.id.bt_shareweixin:
			case R.id.bt_sharewinxiefriend:
			case R.id.bt_sharemessage:
			case R.id.bt_shareemail:
			case R.id.copyUrlBtn:
				// The clicked view travels through the login check, upload or update so the same
				// share action can be replayed once the photo is on the server.
				getLoginStatus(v);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos_saveshare_activity);
		
		// 获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		imageLoader = ImageLoader.getInstance();
		// The white colour is shown when loading fails; RGB_565 uses 2 bytes per pixel instead of
		// 4 for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(0) // resource or drawable
				.showImageOnFail(android.R.color.white) // resource or drawable
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true).build();

		AppManager.getAppManager().addActivity(this);

		ShareSDK.initSDK(this);

		// The mark extra is dereferenced without a null check here, in initView and in
		// onBackPressed, so every caller must supply it.
		mark = getIntent().getStringExtra("mark");
		path = getIntent().getStringExtra("path"); // 本地照片的时候是本地地址，上传后是远程URL
		currentTime = getIntent().getStringExtra("currentTime");

		// 缩略图
		thumbnaiPath = getIntent().getStringExtra("thumbnaiPath");

		photoTag = getIntent().getStringExtra("photoTag");
		// An empty tag is turned into null before it reaches HttpUploadFile.
		if ("".equals(photoTag)) {
			photoTag = null;
		}
		photoTagDate = getIntent().getStringExtra("photoTagDate");

		// Only a PhotoBigFragment caller with isUpload set to 1 is treated as remote; every other
		// case uses path as a local file.
		if (mark.equals("PhotoBigFragment")
				&& getIntent().getIntExtra("isUpload", 0) == 1) {
			isLocal = false;
			photoId = getIntent().getStringExtra("photoId");
			stTitle = getIntent().getStringExtra("title");
		}

		// initView must run first because it assigns imageRLayout, which the sizing below uses.
		initView();

		// The preview is 60% of the screen width, for example 1080 px gives 648 px, and its height
		// is that width times PHOTO_FRAME_RATIO.
		int imageWidth = (int) (screenWidth * 0.6);
		int imageHeight = (int) (imageWidth * PHOTO_FRAME_RATIO);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth,
				imageHeight);
		imageRLayout.setLayoutParams(params);

		if (isLocal) {
			imageLoader.displayImage("file://" + path, ivShaveImage, options, null);
		} else {
			imageLoader.displayImage(path, ivShaveImage, options, null);
		}
	}

	private void initView() {
		shareToPCCheckBox = (CheckBox) findViewById(R.id.shareToPcCheckBox);
		shareToPCCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							shareToPc = "1";
						} else {
							shareToPc = "0";
						}
					}
				});

		imageRLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);

		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.photo_editdpreview_saveshare);
		ivShaveImage = (ImageView) findViewById(R.id.iv_shaveImage);
		edTitle = (EditText) findViewById(R.id.ed_title);

		photoBack = (RelativeLayout) findViewById(R.id.photo_back);
		rtHome = (RelativeLayout) findViewById(R.id.rt_home);

		// Only PhotoBigFragment hides the home button; the PhotosEditdActivity branch changes
		// nothing.
		if (mark.equals("PhotosEditdActivity")) {

		} else if (mark.equals("PhotoBigFragment")) {
			rtHome.setVisibility(View.GONE);

		}
		rtHome.setOnClickListener(this);
		photoBack.setOnClickListener(this);

		// stTitle is only set for remote photos here, so only they get a prefilled title.
		if (!TextUtils.isEmpty(stTitle)) {
			edTitle.setText(stTitle);
		}

		shareView = (ShareView) findViewById(R.id.shareView);
		shareView.setOnShareBtnClickListener(listener);
	}

	// 本地编辑图片和远程展示图片title检测方法
	private boolean isTitleNotChanged() {
		String newDescription = edTitle.getText().toString();
		String defaultDescribtion = getString(R.string.photo_share_default_description);
		return TextUtils.isEmpty(newDescription)
				&& (defaultDescribtion.equals(stTitle) || TextUtils
						.isEmpty(stTitle))
				|| newDescription.equals(stTitle);
	}

	private void startUploadOrUpdateTask(final View clickedBtn) {
		final String newTitle;
		String title = edTitle.getText().toString();

		// An empty field is replaced by the default description, so the server never gets an empty
		// title.
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.photo_share_default_description);
		}
		newTitle = title;

		if (!isLocal) {
			updateTitle(clickedBtn, newTitle);
		} else {
			HttpUploadFile load = new HttpUploadFile(this, path, thumbnaiPath,
					currentTime, newTitle, photoTag, photoTagDate, shareToPc);
			load.setOnUploadListener(new HttpUploadFile.OnUploadListener() {
				public void onSuccess(String title, final String photoUrl,
						String thumbnailUrl, final String photoId) {
					// Switching to remote state means a later tap takes the direct share or title
					// update path instead of uploading again.
					setIsLocal(false, title, photoUrl, thumbnailUrl, photoId);
					shareView.set(photoId, title, photoUrl);
					shareView.performClick(clickedBtn);
				}

				public void onFailed() {
					// On failure the state stays local, so the next tap uploads again.
					ProgressHelper.getInstance().cancel(PhotosShareActivity.this);
				}
			});
			load.execute();
		}
	}

	private void updateTitle(final View clickedBtn, final String newTitle) {
		new AsyncTask<Void, Void, Integer>() {
			private String code;
			private JSONObject jsonObject;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				ProgressHelper.getInstance().show(PhotosShareActivity.this,
						getString(R.string.myspace_loading_dote));
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// 0 means a response arrived, 1 means a null response or an exception. If parsing
				// fails, code stays null and the outer catch in onPostExecute cancels the progress
				// dialog.
				int flag = 0;
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("id", photoId);
					param.put("title", newTitle);
					param.put("shareToPc", shareToPc);
					Log.d(TAG, "updateTitle to our Server"
							+ "------> param: [id=" + photoId + ",title="
							+ newTitle + ",shareToPc=" + shareToPc + "]");

					CookieHttpUtils httpUtils = new CookieHttpUtils();
					String resutl = httpUtils.doPost("https://api.example/v1/photo/title/update",
							param, "utf-8", PhotosShareActivity.this);
					Log.d(TAG, "updateTitle to our Server"
							+ "------> result: " + resutl);

					if (resutl != null) {
						try {
							jsonObject = new JSONObject(resutl);
							code = jsonObject.getString("code");
							flag = 0;
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						flag = 1;
					}
				} catch (Exception e) {
					flag = 1;
					Log.e(TAG, "updateTitle", e);
				}
				return flag;
			}

			@Override
			protected void onPostExecute(Integer result) {
				try {
					switch (result) {
					case 0:
						// J000000 is the success code; the local database row and ShareView get
						// the new title, and ShareView is given the thumbnail path as its image
						// here.
						if (code.equals("J000000")) {
							stTitle = newTitle;
							PhotosDB.getInstance(PhotosShareActivity.this).UpdatePhotosInfo(photoId, newTitle, path, thumbnaiPath, currentTime);
							shareView.set(photoId, newTitle, thumbnaiPath);
							shareView.performClick(clickedBtn);
						} else {
							ProgressHelper.getInstance().cancel(
									PhotosShareActivity.this);
							CommonUtils
									.showToastMessage(
											PhotosShareActivity.this,
											getString(R.string.photo_title_update_failed));
						}
						break;
					case 1:
						ProgressHelper.getInstance().cancel(PhotosShareActivity.this);
						CommonUtils.showDialogMessage(PhotosShareActivity.this,
								getString(R.string.network_fail));
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "updateTitle", e);
					ProgressHelper.getInstance().cancel(PhotosShareActivity.this);
				}
			}
		}.execute();
	}

	/**
	 * make bitMap zoom image
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Width and height scale independently, so the aspect ratio is not kept: 1000x500 into
		// 200x200 scales by 0.2 and 0.4.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		return newbm;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.photo_back:
			onBackPressed();
			break;
		case R.id.rt_home:
			// Returns to the tab host by finishing the activities opened above it.
			AppManager.getAppManager().finishToActivity(TabHostActivity.class);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the progress dialog, asks the server for the login status in the background, then
	 * picks between a direct share, an upload or title update, a mobile data prompt, or a forced
	 * return to login.
	 */
	private void getLoginStatus(final View clickedBtn) {
		new AsyncTask<Void, Void, Integer>() {
			private String json;

			@Override
			protected void onPreExecute() {
				ProgressHelper.getInstance().show(PhotosShareActivity.this,
						getResources().getString(R.string.myspace_loading_dote));
			}

			@Override
			protected Integer doInBackground(Void... params) {
				int flag = 0;
				try {
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					json = httpUtils.doGet("https://api.example/v1/user/login/status", null,
							"utf-8", PhotosShareActivity.this);
					Log.d(TAG, "API:https://api.example/v1/user/login/status");
					Log.d(TAG, "result_json:" + json);
					// A non-null body counts as success here; its code is checked on the UI
					// thread.
					if (json != null) {
						flag = 0;
					} else {
						flag = 1;
					}
				} catch (Exception e) {
					flag = 1;
					Log.e(TAG, "getLoginStatus", e);
				}
				return flag;
			}

			@Override
			protected void onPostExecute(Integer result) {
				try {
					switch (result) {
					case 0:
						try {
							JSONObject jsonObj = new JSONObject(json);
							String str = jsonObj.getString("code");
							if (str.equals("J000000")) {
								// 已上传且标题未改、不同时发布到PC时直接分享
								if (!isLocal && isTitleNotChanged()
										&& !shareToPCCheckBox.isChecked()) {
									shareView.set(photoId, stTitle, path);
									shareView.performClick(clickedBtn);
								} else {
									// WiFi状态
									if (CommonUtils
											.isWiFiActive(PhotosShareActivity.this)) {
										// WIFI环境
										startUploadOrUpdateTask(clickedBtn);
									} else {
										// 非WIFI环境
										AlertDialog alertDialog = new AlertDialog.Builder(PhotosShareActivity.this)
										.setCancelable(false)
										.setMessage(getString(R.string.share_upload_network_prompt))
										  .setPositiveButton(getString(R.string.share_upload_submit),
								                    new DialogInterface.OnClickListener() {
								                        public void onClick(DialogInterface dialog,
								                                int which) {
								                            // The network is checked again because it may have
								                            // dropped while the dialog was open.
								                            if (CommonUtils.isNetworkAvailable(PhotosShareActivity.this)) {
								                            	// 继续
								                            	startUploadOrUpdateTask(clickedBtn);
								                            } else {
								                                ProgressHelper.getInstance().cancel(PhotosShareActivity.this);
								                                CommonUtils.showDialogMessage(PhotosShareActivity.this, getString(R.string.network_fail));
								                            }
								                        }
								                    })
								            .setNegativeButton(getString(R.string.share_upload_cancel),
								                    new DialogInterface.OnClickListener() {
								                        public void onClick(DialogInterface dialog,
								                                int which) {
								                            ProgressHelper.getInstance().cancel(PhotosShareActivity.this);
								                        }
								                    }).create();
										alertDialog.show();
									}
								}
							} else {
								// Any other code is treated as a lost login: a message is shown,
								// TabHostActivity opens with the to_login flag, the tracked
								// activities are closed and this one finishes.
								ProgressHelper.getInstance().cancel(
										PhotosShareActivity.this);
								CommonUtils.showDialogMessage(
										PhotosShareActivity.this,
										getString(R.string.tab_host_login_back));
								Intent mIntent = new Intent(
										PhotosShareActivity.this, TabHostActivity.class);
								mIntent.putExtra("to_login", true);
								mIntent.putExtra("is_login", 0);
								startActivity(mIntent);
								AppManager.getAppManager().AppExit(
										PhotosShareActivity.this);
								finish();
							}
						} catch (JSONException e) {
							// A parse error is only logged; this path makes no cancel call, so the
							// dialog stays until onResume runs.
							Log.e(TAG, "JSON-Error", e);
						}
						break;
					case 1:
						// A null body or a request exception leaves the dialog cancelled and a
						// network failure message shown.
						ProgressHelper.getInstance().cancel(PhotosShareActivity.this);
						CommonUtils.showDialogMessage(PhotosShareActivity.this,
								getString(R.string.network_fail));
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "getLoginStatus", e);
				}
			}
		}.execute();
	}

	/**
	 * Called after a successful upload to make the server's URLs, id and title the current photo.
	 */
	public void setIsLocal(boolean isLocal, String title, String path,
			String thumbnailPath, String photoId) {
		this.isLocal = isLocal;
		this.stTitle = title;
		this.path = path;
		this.thumbnaiPath = thumbnailPath;
		this.photoId = photoId;
	}

	@Override
	public void onResume() {
		// Dismisses any progress dialog left from a share flow when the activity returns to the
		// foreground.
		ProgressHelper.getInstance().cancel(this);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Leaving a freshly edited photo discards it: its database row for the current user and
		// its image and thumbnail files are removed by path.
		if (mark.equals("PhotosEditdActivity")) {
			PhotosDB.getInstance(getApplicationContext()).deletePhotoInfo(path, PreferencesUtils.getUserID(getApplicationContext()));
			FileUtil.deleteFile(path, thumbnaiPath);
		}
		super.onBackPressed();
	}

}
