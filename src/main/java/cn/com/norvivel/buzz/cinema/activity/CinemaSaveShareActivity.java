/*
 * Shows the end screen for a finished film, where the user can review its cover, edit a
 * description, save it and share it. onCreate reads the MicroFilm from the intent and sets up the
 * title bar by upload state and origin. It then runs a background task that takes a cover frame
 * from the video with ffmpeg when the film has no cover, writes any chosen cover and, for
 * unuploaded films from the film flow, a thumbnail. Sharing first checks login over HTTP, then
 * opens the share dialog, updates the description on the server, or uploads a copy of the film. A
 * volatile flag shared by the cover task and the share path makes sharing wait until the cover
 * files are written.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.https.CookieHttpUtils;
import cn.com.norvivel.buzz.https.UploadMicrofilmTask;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.photos.utils.RotateImageViewAware;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;
import cn.com.norvivel.buzz.utils.APIValue;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.widgets.MicrofilmShareDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**电影结束：保存并分享界面
 */
public class CinemaSaveShareActivity extends Activity implements View.OnClickListener, APIValue, CommonConst {
	private static final String TAG = "CinemaSaveShareActivity";
	/**
	 * Intent extra key for the Serializable MicroFilm; when it is absent, getIntentData calls
	 * onBackPressed.
	 */
	public static final String EXTRA_MICROFILM = "microfilm";
	private MicroFilm microFilm;
	
	private TextView homePageBtn;
	private TextView titleTv;
	private ImageView coverIv;
	private RelativeLayout backLayout;
	private Button changCoverBtn;
	private EditText descriptionEt;
	private Button shareBtn;
	
	private String defaultDescribtion;
	/**
	 * Boolean extra key, default false. When true, the screen came from the film-making flow: it
	 * shows the save-to-album and home controls, makes a thumbnail for unuploaded films, and turns
	 * Back into the home action.
	 */
	public static final String IS_FROM_MICROFILM = "is_from_microfilm";
	boolean is_from_microfilm;
	
	/**
	 * Request code for CinemaSettingCoverActivity, whose result carries the new cover as a
	 * "bitmap" Parcelable extra.
	 */
	private static final int REQUEST_CHANGE_COVER = 1;
	private String coverPath;//封面路径
	private String thumbnailPath;//缩略图路径
	/**
	 * Cover kept in memory. It is null until the chooser returns one or the cover task decodes it
	 * from coverPath. If it is non-null when the task runs, it is written over coverPath.
	 */
	private Bitmap mCoverBitmap;
	private ImageView savetToAlbum;
	
	private ShowAndSaveCoverAndThumbnailTask showAndSaveCoverAndThumbnailTask;
	/**
	 * False while the cover task's doInBackground runs. It is volatile because the worker thread
	 * writes it and startUploadAndShareTask reads it on the UI thread.
	 */
	private volatile boolean isShowAndSaveCoverAndThumbnailTaskFinished=true;//被ShowAndSaveCoverAndThumbnailTask用于标识此异步任务是否已完成
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cinema_saveshare_activity);
		AppManager.getAppManager().addActivity(this);
		defaultDescribtion = getString(R.string.cinema_saveshare_describe_hint);
		
		getIntentData();
		initView();
		// Runs after initView, because the task reads is_from_microfilm and fills coverIv, and
		// initView sets both.
		new ShowAndSaveCoverAndThumbnailTask().execute();
	}
	
	private void getIntentData() {
		microFilm = (MicroFilm) getIntent().getSerializableExtra(EXTRA_MICROFILM);
		if (microFilm==null) {
			onBackPressed();
		}
	}
	
	private void initView(){
		titleTv = (TextView) findViewById(R.id.title_text);
		homePageBtn = (TextView) findViewById(R.id.title_right_text);
		coverIv = (ImageView) findViewById(R.id.img_cover);
		backLayout = (RelativeLayout) findViewById(R.id.title_left_back);
		changCoverBtn = (Button) findViewById(R.id.btn_change_cover);
		descriptionEt = (EditText) findViewById(R.id.edt_add_description);
		shareBtn = (Button) findViewById(R.id.btn_share);
		savetToAlbum = (ImageView) findViewById(R.id.saveToAlbum);
		homePageBtn.setText(getString(R.string.cinema_saveshare_home));
		homePageBtn.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(microFilm.getDescription())) {
			descriptionEt.setText(microFilm.getDescription());
		}
		homePageBtn.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		changCoverBtn.setOnClickListener(this);
		shareBtn.setOnClickListener(this);

		is_from_microfilm = getIntent().getBooleanExtra(
				IS_FROM_MICROFILM, false);
		// A positive video id means the film is already on the server, so changing the cover is
		// hidden and only Back is offered.
		if (microFilm.getVideoId()>0) {
			changCoverBtn.setVisibility(View.INVISIBLE);
			titleTv.setText(getString(R.string.cinema_saveshare_title));
			homePageBtn.setVisibility(View.GONE);
			savetToAlbum.setVisibility(View.GONE);
			backLayout.setVisibility(View.VISIBLE);
		} else {
			changCoverBtn.setVisibility(View.VISIBLE);
			if (is_from_microfilm) {
				titleTv.setText(R.string.share_btn_text);
				savetToAlbum.setVisibility(View.VISIBLE);
				backLayout.setVisibility(View.GONE);
				homePageBtn.setVisibility(View.VISIBLE);
			} else {
				homePageBtn.setVisibility(View.GONE);
				savetToAlbum.setVisibility(View.GONE);
				backLayout.setVisibility(View.VISIBLE);
				titleTv.setText(R.string.cinema_saveshare_title);
			}
		}
	}
	
	/**将当前填写的描述（为空时依次取原描述、默认描述）和更新时间存入数据库
	 */
	private void updateMicroFilmToDatabase() {
		microFilm.setUpdateTime(System.currentTimeMillis());
		String description = descriptionEt.getText().toString();
		if(TextUtils.isEmpty(description)) {
			description = microFilm.getDescription();
			if (TextUtils.isEmpty(description)) {
				description = defaultDescribtion;
			}
		}
		microFilm.setDescription(description);
		// Writes to the local database only; nothing is sent to the server here.
		MicroFilmDatabaseManager.getInstance(this).updateMicrofilmInfo(microFilm);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_left_back:
			onBackPressed();
			break;
		case R.id.title_right_text:
			// Home saves the description locally before leaving for the tab host. onBackPressed
			// reaches this same path through performClick when the screen came from the film flow.
			updateMicroFilmToDatabase();
			Intent mIntent = new Intent(this, TabHostActivity.class);
			mIntent.putExtra("is_login", 0);
			startActivity(mIntent);
			finish();
			break;
		case R.id.btn_change_cover:
			if (microFilm.getVideoId()<=0) {//未上传
				String videoPath = microFilm.getVideoUri().substring(microFilm.getVideoUri().indexOf("//") + 2);
				Intent intent = new Intent(this, CinemaSettingCoverActivity.class);
				intent.putExtra("path", videoPath);
				startActivityForResult(intent, REQUEST_CHANGE_COVER);
			}
			break;
		case R.id.btn_share:
			checkLoginStatusAndShare();
			break;
		default:
			break;
		}
	}
	
	private void checkLoginStatusAndShare() {
		new AsyncTask<Void, Void, Integer>() {
			private String json;

			@Override
			protected void onPreExecute() {
				ProgressHelper.getInstance().show(CinemaSaveShareActivity.this, getResources().getString(R.string.myspace_loading_dote));
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					//检查登录状态
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					String url = "https://api.example/v1/user/login/status";
					// Only the presence of a body is judged here: 0 means a body arrived, 1 means
					// null or an exception. The login decision is made from its code on the UI
					// thread.
					json = httpUtils.doGet(url, null, "utf-8", CinemaSaveShareActivity.this);
					Log.d(TAG, "API:" + url);
					Log.d(TAG, "result_json:" + json);
					if (json != null) {
						return 0;
					} else {
						return 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception when checkLoginStatusAndShare()", e);
				}
				return 1;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				try {
					ProgressHelper.getInstance().cancel(CinemaSaveShareActivity.this);
					switch (result) {
					case 0:
						try {
							JSONObject jsonObject = new JSONObject(json);
							String code = jsonObject.getString("code");
							if ("J000000".equals(code)) {
								String newDescription = descriptionEt.getText().toString();
								String oriDescription = microFilm.getDescription();
								boolean isDescriptionNotChanged = true;
								// Counts as changed when the typed text differs from the stored
								// description and either is non-empty, or is not the default hint
								// while a stored description exists. For example, typed "" with
								// stored "" gives false on the left, so it stays unchanged.
								if ((!TextUtils.isEmpty(newDescription)
										|| !defaultDescribtion.equals(newDescription) && !TextUtils.isEmpty(oriDescription))
										&& !newDescription.equals(oriDescription)) {
									isDescriptionNotChanged = false;
								}
								
								// Already uploaded and not edited: the server copy is current, so
								// the dialog shares it by video id with no upload.
								if (microFilm.getVideoId()>0 && isDescriptionNotChanged) {
									//已上传，描述也一致（代表用户没有编辑新的描述）,无需再上传，且分享路径已经存在
									new MicrofilmShareDialog(
											CinemaSaveShareActivity.this,
											""+microFilm.getVideoId(), 
											microFilm.getTitle(),
											microFilm.getDescription(),
											microFilm.getCoverUri()).show();
								} else {
									// Off WiFi the user must confirm the upload. The network is
									// checked again on confirm, since it may have dropped while
									// the dialog was open.
									if (CommonUtils.isWiFiActive(CinemaSaveShareActivity.this)) {
										//无需判断是否有网络，因为WiFi下也代表有网络
										startUploadAndShareTask();
									} else {//用户没连WiFi
										AlertDialog dialog=new AlertDialog.Builder(CinemaSaveShareActivity.this).setMessage(getString(R.string.share_upload_network_prompt)).setPositiveButton(getString(R.string.share_upload_submit), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (CommonUtils.isNetworkAvailable(CinemaSaveShareActivity.this)) {
													startUploadAndShareTask();
												} else {
													CommonUtils.showDialogMessage(CinemaSaveShareActivity.this, getString(R.string.network_fail));
												}
											}
										}).setNegativeButton("取消",null).create();
										dialog.show();

									}
								}
							} else {//未登录,去微虎首页登录
								// Any code other than the one matched above is treated as not
								// logged in. The tab host is opened with to_login set and this
								// screen finishes.
								CommonUtils.showDialogMessage(CinemaSaveShareActivity.this, getString(R.string.tab_host_login_back));
								Intent mIntent = new Intent(CinemaSaveShareActivity.this, TabHostActivity.class);
								mIntent.putExtra("to_login", true);
								mIntent.putExtra("is_login", 0);
								startActivity(mIntent);
								finish();
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSON-Error" , e);
						}
						break;

					case 1:
						CommonUtils.showDialogMessage(CinemaSaveShareActivity.this, getString(R.string.network_fail));
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "ERROR when checkLoginStatusAndShare()", e);
				}
			}
			
		}.execute();
	}
	
	/**开始上传数据并分享,在调用此方法之前需先判断是否已登录和网络状况
	 */
	private void startUploadAndShareTask(){
		//等待保存封面和缩略图任务完成，才执行上传以及分享操作
		while (!isShowAndSaveCoverAndThumbnailTaskFinished) {
			// Spins on the UI thread until the cover task's finally block or onPostExecute sets
			// the flag. This way the upload sees the cover and thumbnail URIs that the task writes
			// into microFilm.
			Log.i(TAG, "----------wait for save cover and thumbnail task to finish");
		}
		// Same fallback chain as updateMicroFilmToDatabase: typed text, then the stored
		// description, then the default hint string.
		String newDescription = descriptionEt.getText().toString();
		if(TextUtils.isEmpty(newDescription)) {
			newDescription = microFilm.getDescription();
			if (TextUtils.isEmpty(newDescription)) {
				newDescription = defaultDescribtion;
			}
		}
		
		if (microFilm.getVideoId()>0) {//已上传，仅更新描述
			updateDescription(newDescription);
		} else {
			MicroFilm microfilm = null;
			try {
				// The upload gets a clone, so the new description is set only on that copy. The
				// field changes only when the upload reports success.
				microfilm = microFilm.clone();
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, "CloneNotSupportedException", e);
			}
			
			if (microfilm != null) {
				microfilm.setDescription(newDescription);
				UploadMicrofilmTask load = new UploadMicrofilmTask(this,microfilm, new UploadMicrofilmTask.OnUploadFinishListener() {//上传到微虎服务器并获取微虎服务器返回的VideoId
					@Override
					public void onUploadFinish(MicroFilm microFilm, boolean success) {
						if (success) {
							// The listener's film replaces the field, so later shares take the
							// videoId>0 branch. Cover changing is hidden to match initView's rule
							// for uploaded films.
							CinemaSaveShareActivity.this.microFilm = microFilm;
							changCoverBtn.setVisibility(View.INVISIBLE);
						} else {
							ProgressHelper.getInstance().cancel(CinemaSaveShareActivity.this);
						}
					}
				});
				load.execute();
			} else {
				// With no copy to send, nothing is uploaded and the progress indicator is
				// dismissed.
				ProgressHelper.getInstance().cancel(this);
			}
		}
	}
	
	private void updateDescription(final String newDescription) {
		new AsyncTask<Void, Void, Integer>() {
			private JSONObject jsonObject;
			private String code;

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					//将描述更新到服务器
					Map<String, String> param = new HashMap<String, String>();
					// The server receives the film's video id as id and the new description under
					// the key title.
					param.put("id", microFilm.getVideoId()+"");
					param.put("title", newDescription);
					String url = "https://api.example/v1/movie/title/update";
					Log.d(TAG, "updateDescription to our Server------> param: [id="+microFilm.getVideoId()+",title="+newDescription+"]");
					CookieHttpUtils httpUtils = new CookieHttpUtils();
					String resutl = httpUtils.doPost(url, param, "utf-8", CinemaSaveShareActivity.this);
					Log.d(TAG, "updateDescription to our Server------> result: " + resutl);
					if (resutl != null) {
						try {
							jsonObject = new JSONObject(resutl);
							code = jsonObject.getString("code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 0 means a body arrived, even if it could not be parsed; code is compared
						// in onPostExecute.
						return 0;
					} else {
						return 1;
					}
				} catch (Exception e) {
					Log.e(TAG, "updateDescription", e);
				}

				return 1;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				try {
					ProgressHelper.getInstance().cancel(CinemaSaveShareActivity.this);
					switch (result) {
					case 0:
						// On the matched code, the description and a fresh update time are saved
						// locally before the share dialog opens. Otherwise a toast reports the
						// failure and nothing is saved.
						if (code.equals("J000000")) {
							microFilm.setDescription(newDescription);
							microFilm.setUpdateTime(System.currentTimeMillis());
							MicroFilmDatabaseManager.getInstance(CinemaSaveShareActivity.this).updateMicrofilmInfo(microFilm);
							new MicrofilmShareDialog(
									CinemaSaveShareActivity.this,
									""+microFilm.getVideoId(), 
									microFilm.getTitle(), 
									newDescription,
									microFilm.getCoverUri()).show();
						} else {
							CommonUtils.showToastMessage(CinemaSaveShareActivity.this, getString(R.string.cinema_description_update_failed));
						}
						break;
					case 1:
						CommonUtils.showDialogMessage(CinemaSaveShareActivity.this, getString(R.string.network_fail));
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, "updateDescription", e);
				}
			}
		}.execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REQUEST_CHANGE_COVER:
				// The chooser returns the cover as a Bitmap extra. Any stored running cover task
				// and ffmpeg job are stopped before a new task writes this bitmap to coverPath.
				Bitmap bitmap = data.getParcelableExtra("bitmap");
				if (bitmap != null) {
					mCoverBitmap = bitmap;
					if (showAndSaveCoverAndThumbnailTask != null) {
						showAndSaveCoverAndThumbnailTask.cancel(true);
						FfmpegUtil.stop();
					}
					showAndSaveCoverAndThumbnailTask = new ShowAndSaveCoverAndThumbnailTask();
					showAndSaveCoverAndThumbnailTask.execute();
				}else{
					Toast.makeText(getBaseContext(), "图片选取出错", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		} 
	}
	
	@Override
	protected void onPause() {
		// Leaving the screen stops the stored cover task and ffmpeg. The field is cleared so
		// onBackPressed does not cancel the task again.
		if (showAndSaveCoverAndThumbnailTask != null) {
			showAndSaveCoverAndThumbnailTask.cancel(true);
			FfmpegUtil.stop();
			showAndSaveCoverAndThumbnailTask = null;
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Dismisses the shared progress indicator whenever this screen comes back to the front.
		ProgressHelper.getInstance().cancel(this);
		super.onResume();
	}
	
	/**显示并保存封面和缩略图
	 */
	private class ShowAndSaveCoverAndThumbnailTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... param) {
			// Cleared before any work, so a share started now waits for the finally block below.
			isShowAndSaveCoverAndThumbnailTaskFinished=false;
			try {
				if (TextUtils.isEmpty(microFilm.getCoverUri())) {//若无封面，则从视频中截取一帧保存为封面
					coverPath = getExternalFilesDir(null)+ "/巧虎相机/covers/" + UUID.randomUUID() + ".jpg";
					if (!new File(coverPath).getParentFile().exists()) {
						new File(coverPath).getParentFile().mkdirs();
					}
					String videoPath = microFilm.getVideoUri().substring(microFilm.getVideoUri().indexOf("//") + 2);
					FfmpegUtil.extractVideoFrame(
							videoPath, 
							coverPath, 
							"00:00:07");
					microFilm.setCoverUri("file://" + coverPath);
				} else {// 若已有封面，从封面URI取封面路径
					// Reuses the existing cover file, with the same "//" scheme stripping as the
					// video path.
					coverPath = microFilm.getCoverUri().substring(microFilm.getCoverUri().indexOf("//") + 2);
				}
			
				// With no chosen bitmap, the cover file is decoded for display. A chosen bitmap is
				// instead written to coverPath, replacing the file the cover URI points at.
				if (mCoverBitmap == null) {
					mCoverBitmap = BitmapFactory.decodeFile(coverPath);
				} else {
					PhotoUtil.saveAsPNGto(mCoverBitmap, coverPath);
					microFilm.setCoverUri("file://" + coverPath);
				}
				
				if (TextUtils.isEmpty(microFilm.getThumbnailUri())) {// 若无缩略图，则构造缩略图的位置
					thumbnailPath = getExternalFilesDir(null)+ "/巧虎相机/thumbnails/" + UUID.randomUUID() + ".jpg";
				} else {// 若已有缩略图，取缩略图的精确位置
					thumbnailPath = microFilm.getThumbnailUri().substring(microFilm.getThumbnailUri().indexOf("//") + 2);
				}
				// 来自微电影且尚未上传时生成缩略图
				if(is_from_microfilm && microFilm.getVideoId()<=0){
					Bitmap thumbnail= BitmapUtil.decodeSampleBitmap(coverPath, MICROFILM_THUMBNAIL_SIZE, MICROFILM_THUMBNAIL_SIZE);
					PhotoUtil.saveAsPNGto(thumbnail, thumbnailPath);
					microFilm.setThumbnailUri("file://" + thumbnailPath);
				}

				// onPostExecute passes this path to RotateImageViewAware; the method returns null
				// after an exception.
				return coverPath;
			} catch (Exception e) {
				Log.e(TAG, "ShowAndSaveCoverAndThumbnailTask-doInBackground", e);
			} finally {
				// Set on this worker thread, as a cancelled task never reaches onPostExecute and the
				// share waits for the flag on the UI thread.
				isShowAndSaveCoverAndThumbnailTaskFinished=true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String coverPath) {
			try {
				//加载封面
				if (mCoverBitmap != null) {
					// A chosen or decoded bitmap is shown directly. Otherwise the image loader
					// loads the cover URI, with a placeholder drawable.
					coverIv.setImageBitmap(mCoverBitmap);
				} else {
					UniversalImageLoadTool.disPlay(microFilm.getCoverUri(), new RotateImageViewAware(coverIv, coverPath), R.drawable.noimage_route);
				}
			} catch (Exception e) {
				Log.e(TAG, "ShowAndSaveCoverAndThumbnailTask-onPostExecute", e);
			}
			
			// Set again here as well as in finally; either write releases a waiting share.
			isShowAndSaveCoverAndThumbnailTaskFinished=true;
			super.onPostExecute(coverPath);
		}
	}
	
	@Override
	public void onBackPressed() {
		if (showAndSaveCoverAndThumbnailTask != null) {
			showAndSaveCoverAndThumbnailTask.cancel(true);
			FfmpegUtil.stop();
			showAndSaveCoverAndThumbnailTask = null;
		}
		// From the film flow, Back acts as Home: it saves the description and opens the tab host
		// instead of returning.
		if (is_from_microfilm) {
			homePageBtn.performClick();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new extras; the views are
		// not set up again here.
		setIntent(intent);
	}
}
