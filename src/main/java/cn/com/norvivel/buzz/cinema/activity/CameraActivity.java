/*
 * Runs a full-screen camera screen that either takes a still photo or records a short video with
 * the legacy android.hardware.Camera API. The camera is opened when the preview surface is created
 * and released when it is destroyed. initCamera sizes the preview, picture and video, sets the
 * flash and focus modes and the display rotation, then starts the preview. A shutter touch either
 * captures a JPEG, which ProcessPhotoDataTask decodes, rotates and sends on, or starts and stops a
 * MediaRecorder that shares the same camera. The launching screen, named in the "component_name"
 * extra, decides whether a photo goes to the filter screen or is saved and returned as a result.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.photos.CacheBitmapActivity;
import cn.com.norvivel.buzz.photos.activity.PhotosAllActivity;
import cn.com.norvivel.buzz.photos.activity.PhotosFilterActivity;
import cn.com.norvivel.buzz.utils.CameraUtil;
import cn.com.norvivel.buzz.photos.utils.ImageUtil;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.utils.ViewInjector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click listener for the title buttons, surface callback for the camera
 * lifecycle and touch listener for the shutter; FLASHMODES and FLASHMODE_DRAWABLE_IDS come from
 * the implemented CommonConst and are indexed in step.
 */
public class CameraActivity extends CacheBitmapActivity implements View.OnClickListener, SurfaceHolder.Callback,
		CommonConst,View.OnTouchListener {

	private SurfaceView surfaceView;

	private RelativeLayout backLayout;
	private RelativeLayout flashLayout;
	private RelativeLayout changeCameraLayout;
	private Button mSelectPhotoBtn;
	private RelativeLayout titlebar;
	private RelativeLayout bottomLayout;

	private Button shutterBtn;
	private ImageView flashIv;
	private TextView photoTv;
	private TextView videoTv;
	private TextView descriptionTv;
	private TextView tvspace;
	private SeekBar seekbar;
	private View viewfocus;

	public static final String EXTRA_COMPONENT_NAME = "component_name";
	public static final String TAG = "CameraAcitivty";
	private Camera camera;
	private Camera.CameraInfo cameraInfo;
	/**
	 * Chooses the shutter's behaviour in onTouch and the continuous focus mode in toggleFocusMode;
	 * only switchMode changes it.
	 */
	private boolean isTakePhotoMode = true;
	private boolean isFrontCamera = false;
	/**
	 * Shared index into both FLASHMODES and FLASHMODE_DRAWABLE_IDS, so the mode and its icon
	 * always move together.
	 */
	private int curFlashModeIndex = 0;
	private boolean isRecording = false;
	/**
	 * -1 means no camera has been chosen yet, so openCamera uses the default camera and
	 * initVideoParams uses the default-camera profiles; initCamera sets it to the picked camera's
	 * index.
	 */
	private int cameraId = -1;
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private int previewHeight, previewWidth, pictureHeight, pictureWidth,
			videoHeight, videoWidth, videoFPS = 30, videoBitrate, videoCodec;
	/**
	 * Taken from the sensor's CameraInfo.orientation; it is used both to rotate the decoded JPEG
	 * and as the MediaRecorder orientation hint.
	 */
	private int rotation; // 图片或视频要旋转的角度数，人像模式
	/**
	 * Kept so calculateTapArea can rotate a tap box back from screen axes into sensor axes.
	 */
	private int displayOrientation; // 预览显示旋转的角度数
	private MediaRecorder videoRecorder;
	private SurfaceHolder surfaceHolder;
	private ProcessPhotoDataTask mProcessPhotoDataTask;
	private String pictureSavePath;
	private File videoFile;
	private Timer videoRecordTimer;
	/**
	 * Set only by the max-duration listener, and reset just before a recording starts;
	 * checkAndShowDialog offers to save the clip only when it is true.
	 */
	private boolean recorded10s = false;
	private Camera.PictureCallback jpeg = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			startProcessPhotoDataTask(data, camera);

		}
	};

	/**
	 * Handles the captured JPEG off the UI thread: the preview is stopped first, the bitmap is
	 * decoded and rotated in the background, and the preview is restarted afterwards.
	 */
	private class ProcessPhotoDataTask extends
			AsyncTask<Void, Void, Void> {
		private byte[] data;
		private Camera camera;

		public ProcessPhotoDataTask(byte[] data, Camera camera) {
			this.data = data;
			this.camera = camera;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (camera != null) {
				// Stopping the preview on the UI thread freezes the frame so nothing is captured
				// or shown while the photo is being processed.
				camera.stopPreview();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (data != null) {
				Bitmap bitmap = null;
				// An OutOfMemoryError while decoding leaves bitmap null, so the block below is
				// skipped and only the preview restart in onPostExecute runs.
				try {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (OutOfMemoryError e) {
					Log.e("OutOfMemoryError", TAG + ":onPictureTaken()");
				}
				if (bitmap != null && !bitmap.isRecycled()) {
					Bitmap rotatedBitmap = ImageUtil.getRotateBitmap(bitmap,
							rotation);
					// getRotateBitmap may return the same object when no rotation is needed;
					// recycling it then would destroy the picture that is about to be used.
					if (rotatedBitmap != bitmap) {
						bitmap.recycle();
					}

					// Launched from the tab host or the photo picker, the picture is handed to the
					// filter screen through the bitmap cache instead of being written to disk.
					if (TabHostActivity.class.getSimpleName().equals(
							getIntent().getStringExtra("component_name"))
							|| PhotosAllActivity.class.getSimpleName().equals(
							getIntent().getStringExtra("component_name"))) { // 经筛图调用拍照
						cacheBeautifiedBitmap(rotatedBitmap);

						Intent intent = new Intent(CameraActivity.this,
								PhotosFilterActivity.class);
						startActivity(intent);

					} else { // 还我画面调用拍照
						// The PNG goes to the public DCIM folder; the returned path is sent back
						// under "picture_path" and is later passed to the media scanner by
						// refreshMediaDB.
						pictureSavePath = PhotoUtil
								.saveAsPNG(
										rotatedBitmap,
										Environment
												.getExternalStoragePublicDirectory(
														Environment.DIRECTORY_DCIM)
												.getAbsolutePath());
						if (null != rotatedBitmap) {
							rotatedBitmap.recycle();
						}
						Intent resultIntent = new Intent().putExtra(
								"picture_path", pictureSavePath);
						setResult(PhotosVideoSelectionActivity.RESULT_FROM_TAKE_PICTURE, resultIntent);
						finish();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			ProgressHelper.getInstance().cancel(CameraActivity.this);
			if (camera != null) {
				// After processing, continuous focus is restored in place of the AUTO mode that
				// takePhoto set, and then the preview is restarted.
				toggleFocusMode(camera, true);
				camera.startPreview();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only screens launched from the tab host are registered with AppManager's activity stack.
		if (TabHostActivity.class.getSimpleName().equals(
				getIntent().getStringExtra("component_name"))) {
			AppManager.getAppManager().addActivity(this); // 将每一个Activity添加到栈当中

		}
		setContentView(R.layout.camera_layout);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The camera is opened later, in surfaceCreated, so running switchMode here puts the
		// screen in video mode before initCamera reads isTakePhotoMode.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		initView();
		if (!getIntent().getBooleanExtra("to_take_picture", true)) {
			switchMode(); // 传过来的是录像
		}
	}

	private void initView() {
		ViewInjector.injectViews(this);
		// The preview starts at a 4:3 ratio; initVideoParams may resize it later to match the
		// chosen video profile.
		resizeSurfaceView(1.3333334f);
		seekbar.setMax(100);
		seekbar.setEnabled(false);
		surfaceView.getHolder().addCallback(this);
		// Tap-to-focus listener: a press places the focus box centred on the finger and cancels
		// any running autofocus, and the release starts a new focus at that spot.
		onTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches over the title bar or the bottom controls are ignored, so only the
				// visible preview band moves the focus box.
				if(event.getY()>titlebar.getBottom()&&event.getY()<bottomLayout.getTop()){
					float focusWidth = viewfocus.getWidth();
					float focusHeight = viewfocus.getHeight();
					switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:
							viewfocus.setX(event.getX() - focusWidth / 2);
							viewfocus.setY(event.getY() - focusHeight /2);
							viewfocus.setVisibility(View.VISIBLE);
							camera.cancelAutoFocus();
							break;
						case MotionEvent.ACTION_UP:
							focusOnTouch(event);
							break;
						default:
							break;
					}
				}
				// Returning false leaves the event unconsumed, so the touch is not used up by this
				// listener.
				return false;
			}
		};
		surfaceView.setOnTouchListener(onTouchListener);
		flashLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		changeCameraLayout.setOnClickListener(this);
		// The gallery button is shown only when the screen was opened from the tab host or the
		// photo picker, the two routes that can pick an existing photo.
		if (!TabHostActivity.class.getSimpleName().equals(
				getIntent().getStringExtra("component_name"))
				&& !PhotosAllActivity.class.getSimpleName().equals(
				getIntent().getStringExtra("component_name"))) {
			mSelectPhotoBtn.setVisibility(View.GONE);
		} else {
			mSelectPhotoBtn.setVisibility(View.VISIBLE);
			mSelectPhotoBtn.setOnClickListener(this);
		}
	}

	private View.OnTouchListener onTouchListener;/*触摸屏幕，移动对焦框以及设置对焦的监听*/
	@Override
	protected void onResume() {
		super.onResume();
		// The shutter listener is attached here, and takePhoto removes it for each capture, so
		// returning to this screen is what arms the shutter again.
		shutterBtn.setOnTouchListener(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the photo task keeps it from working on an activity that has been destroyed.
		cancelProcessPhotoDataTask();
		super.onDestroy();
	}

	/**
	 * 设置对焦
	 */
	protected void focusOnTouch(MotionEvent event) {

		// The tap is given in raw screen coordinates, so the surface's own screen position is
		// looked up to put both in the same space.
		int[] location = new int[2];
		surfaceView.getLocationOnScreen(location);
		final Rect targetFocusRect = calculateTapArea(viewfocus.getWidth(),
				viewfocus.getHeight(), 1.0f, event.getRawX(), event.getRawY(),
				location[0], location[0] + surfaceView.getWidth(),
				location[1], location[1] + surfaceView.getHeight());

		// 测光区域是对焦区域的 1.5 倍
		final Rect targetMeteringRect = calculateTapArea(viewfocus.getWidth(),
				viewfocus.getHeight(), 1.5f, event.getRawX(), event.getRawY(),
				location[0], location[0] + surfaceView.getWidth(),
				location[1], location[1] + surfaceView.getHeight());

		// Continuous focus modes do not take a one-off autoFocus request, so the camera is
		// switched to AUTO first; the callback switches it back.
		toggleFocusMode(camera, false);
		Camera.Parameters parameters = camera.getParameters();
		parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		if (parameters.getMaxNumFocusAreas() > 0) {
			List<Camera.Area> mylist = new ArrayList<>();
			// Camera areas carry a weight from 1 to 1000; the focus area gets the full 1000 and
			// the larger metering area gets 600.
			Camera.Area area = new Camera.Area(targetFocusRect, 1000);
			mylist.add(area);
			parameters.setFocusAreas(mylist);
		}
		if (parameters.getMaxNumMeteringAreas() > 0) {
			List<Camera.Area> mylist = new ArrayList<>();
			Camera.Area area = new Camera.Area(targetMeteringRect, 600);
			mylist.add(area);
			parameters.setMeteringAreas(mylist);
		}

		try {
			// Some devices reject area or white-balance settings; the error is only logged, and
			// autofocus still runs with whatever parameters the camera kept.
			camera.setParameters(parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				// Continuous focus resumes whatever the outcome, but the focus box is hidden only
				// on success, so a failed focus leaves it on screen.
				toggleFocusMode(camera, true);
				if(success){
					viewfocus.setVisibility(View.GONE);
				}
			}
		});
	}


	/**
	 * Maps a tap in screen pixels to the camera's area coordinates, where the preview spans
	 * -1000..1000 on both axes. Example: preview left 0, right 1080 gives centerX 540 and unitx
	 * 0.54. A 100 px wide box tapped at x 540 gives left (540-50-540)/0.54 = -92 and right -92 +
	 * 100/0.54 = 93. Each side is clamped on its own, so near an edge the box shrinks instead of
	 * shifting. The box is then turned back by the display orientation into the sensor's axes,
	 * which the camera's areas use.
	 */
	public Rect calculateTapArea(int focusingwidth, int focusingheight, float
			areaMultiple, float x, float y, int previewleft, int previewRight, int previewTop, int previewBottom) {
		int areaWidth = (int)(focusingwidth*areaMultiple);
		int areaHeight = (int)(focusingheight*areaMultiple);
		int centerX = (previewleft + previewRight)/2;
		int centerY = (previewTop + previewBottom)/2;
		double unitx = ((double)previewRight - (double)previewleft)/2000;
		double unity = ((double)previewBottom - (double)previewTop)/2000;
		int left = clamp((int) ((x - areaWidth/2 - centerX)/unitx), -1000, 1000);
		int top = clamp((int) ((y - areaHeight/2 - centerY)/unity), -1000, 1000);
		int right = clamp((int) (left + (double)areaWidth/unitx), -1000, 1000);
		int bottom = clamp((int) (top + (double)areaHeight/unity), -1000, 1000);
		RectF area = new RectF(left, top, right, bottom);
		Matrix matrix = new Matrix();
		matrix.setRotate(-displayOrientation);
		matrix.mapRect(area);
		return new Rect(Math.round(area.left), Math.round(area.top), Math.round(area.right), Math.round(area.bottom));
	}
	/**
	 * Limits x to the range from min to max, for example 1200 becomes 1000 and -1500 becomes
	 * -1000.
	 */
	public int clamp(int x, int min, int max) {
		if(x>max)
			return max;
		if(x<min)
			return min;
		return x;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backLayout:
				finish();
				break;
			case R.id.flashLayout:
				// The front camera has no flash switch here, since its flash button is hidden when
				// switching to it.
				if (camera != null && !isFrontCamera) {
					Camera.Parameters params = camera.getParameters();
					// The index steps forward and wraps, so the last mode goes back to index 0;
					// the icon from the matching array is shown and the preview is restarted.
					curFlashModeIndex = ++curFlashModeIndex
							% FLASHMODES.length;
					params.setFlashMode(FLASHMODES[curFlashModeIndex]);
					flashIv.setImageResource(FLASHMODE_DRAWABLE_IDS[curFlashModeIndex]);
					camera.setParameters(params);
					camera.startPreview();
				}
				break;
			case R.id.changeCameraLayout:
				// The switch button is disabled until openCamera sets it again, so repeated taps
				// cannot open a second camera while one is closing.
				changeCameraLayout.setOnClickListener(null);
				// The first camera facing the other way is chosen; if none exists, cameraId and
				// isFrontCamera stay as they were and the same camera is reopened.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (!isFrontCamera
							&& cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = i;
						isFrontCamera = true;
						flashLayout.setVisibility(View.GONE);
						// Tap-to-focus is turned off on the front camera and turned back on for
						// the back camera only in photo mode, since switchMode also turns it off
						// in video mode.
						surfaceView.setOnTouchListener(null);
						rotation = cameraInfo.orientation;
						break;
					} else if (isFrontCamera
							&& cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						cameraId = i;
						isFrontCamera = false;
						flashLayout.setVisibility(View.VISIBLE);
						if (isTakePhotoMode) {
							surfaceView.setOnTouchListener(onTouchListener);
						}
						rotation = cameraInfo.orientation;
						break;
					}
				}
				// The current camera must be fully released before another can be opened.
				if (camera != null) {
					camera.cancelAutoFocus();
					camera.stopPreview();
					camera.release();
					camera = null;
				}
				openCamera();
				break;

			case R.id.mSelectPhotoBtn:
				//经筛图中调用拍照

				if(TabHostActivity.class.getSimpleName().equals(
						getIntent().getStringExtra("component_name"))){
					// The previous cached photo under the app's external images folder is removed
					// before the picker is opened.
					FileUtil.deleteFile(getExternalFilesDir(null) + "/images/");  // 首先删除上一张照片缓存

					Intent mIntent= new Intent(this, PhotosAllActivity.class);
					startActivity(mIntent);
				}else if(PhotosAllActivity.class.getSimpleName().equals(
						getIntent().getStringExtra("component_name"))){
					// When the picker launched this screen, going back returns to it instead of
					// stacking a new one.
					onBackPressed();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// In video mode a recording starts on press and stops on release, so the shutter is held
		// while filming; in photo mode only the release takes a picture.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!isTakePhotoMode) {
					recordOrStopVideo();
				}
				break;

			case MotionEvent.ACTION_UP:
				if (isTakePhotoMode) {
					takePhoto();
				} else {
					recordOrStopVideo();
				}
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Toggles recording: if idle, it builds and starts a MediaRecorder on the open camera; if
	 * recording, it stops it and asks what to do with the clip. isRecording flips only at the end,
	 * after either branch has run.
	 */
	private void recordOrStopVideo() {
		if (camera != null) {
			if (!isRecording) {
				// The shutter listener is removed while the recorder is being set up so no second
				// touch can start or stop it halfway.
				shutterBtn.setOnTouchListener(null);
				// The camera must be unlocked before MediaRecorder.setCamera so the recorder can
				// use it; camera.lock in the stop branch takes it back.
				camera.unlock();
				if (videoRecorder == null) {
					videoRecorder = new MediaRecorder();
				}
				// MediaRecorder needs its sources set before the output format, and the format
				// before the sizes and encoders, so this order of calls must be kept.
				videoRecorder.setCamera(camera);
				videoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				videoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				videoRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				videoRecorder.setVideoSize(videoWidth, videoHeight);
				videoRecorder.setVideoFrameRate(videoFPS);
				videoRecorder.setVideoEncodingBitRate(videoBitrate);
				videoRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				videoRecorder.setVideoEncoder(videoCodec);
				videoRecorder.setPreviewDisplay(surfaceHolder.getSurface());

				// The file name comes from FileUtil with a date in it; the parent folder is
				// created if needed so setOutputFile gets a path that exists.
				videoFile = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM)
						+ "/"
						+ FileUtil.createVideoFileNameWithDate());
				if (!videoFile.getParentFile().exists()) {
					videoFile.getParentFile().mkdirs();
				}
				if (!videoFile.exists()) {
					try {
						videoFile.createNewFile();
					} catch (IOException e) {
						Log.e(TAG, "Failed to create a video file", e);
					}
				}
				videoRecorder.setOutputFile(videoFile.getAbsolutePath());
				videoRecorder.setOrientationHint(rotation);
				// Recording stops itself after 10000 ms, which is the length checkAndShowDialog
				// requires before a clip may be saved.
				videoRecorder.setMaxDuration(10000);
				videoRecorder
						.setOnInfoListener(new MediaRecorder.OnInfoListener() {

							@Override
							public void onInfo(MediaRecorder mr, int what,
											   int extra) {
								if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
									// The flag is set before a synthetic ACTION_UP is sent to the
									// shutter; onTouch then runs the stop branch, just as a real
									// release would.
									recorded10s = true;
									shutterBtn
											.dispatchTouchEvent(MotionEvent
													.obtain(SystemClock
																	.uptimeMillis(),
															SystemClock
																	.uptimeMillis(),
															MotionEvent.ACTION_UP,
															shutterBtn.getLeft() + 5,
															shutterBtn.getTop() + 5,
															0));
								}
							}
						});
				try {
					videoRecorder.prepare();
				} catch (IllegalStateException e) {
					Log.e(TAG,"the place, MediaRecorder's prepare() method called, isnot correct", e);
				} catch (IOException e) {
					Log.e(TAG, "Failed when preparing record video", e);
				}
				shutterBtn.setBackgroundResource(R.drawable.camera_layout_video_startbtn_selected);
				recorded10s = false;
				// start commonly fails when the microphone permission is missing, so in that case
				// a permission hint is shown and the screen closes.
				try {
					videoRecorder.start();
				}catch (Exception e){
					if(!CommonUtils.hasPermission(this,Manifest.permission.RECORD_AUDIO)){
						CommonUtils.showToastMessage(getApplicationContext(),"请确认录音权限是否开启");
					}
					finish();
				}
				// The shutter is re-armed only after the timer starts, so releasing it now runs
				// the stop branch.
				startVideoRecordTimer();
				shutterBtn.setOnTouchListener(CameraActivity.this);
			} else {
				shutterBtn.setOnTouchListener(null);
				videoRecordTimer.cancel();
				videoRecordTimer = null;
				try {
					// stop throws if no valid data was recorded; reset then brings the recorder
					// back to its initial state so it can be set up again for the next clip.
					videoRecorder.stop();
				} catch (Exception e) {
					Log.e(TAG, "video recorder stop failed!", e);
					videoRecorder.reset();
				}
				checkAndShowDialog();
				camera.lock();
			}
			isRecording = !isRecording;
		}
	}

	/**
	 * A clip stopped by hand never set recorded10s, so it is deleted with a warning; only a clip
	 * that reached the 10 s limit gets a dialog that cannot be dismissed, offering to return it or
	 * discard it.
	 */
	private void checkAndShowDialog() {

		if (!recorded10s) { // 录制时间不够大于10s
			CommonUtils.showDialogMessage(
					CameraActivity.this,
					getString(R.string.video_record_length_too_short));
			seekbar.setProgress(0);
			shutterBtn
					.setBackgroundResource(R.drawable.camera_layout_video_startbtn_normal);
			if (videoFile != null && videoFile.exists()) {
				videoFile.delete();
			}
			shutterBtn.setOnTouchListener(this);
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.save_record_video_or_not)
					.setPositiveButton(R.string.share_upload_submit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// The clip path goes back under "video_path" with the video
									// result code, and the screen closes.
									Intent data = new Intent();
									data.putExtra("video_path",
											videoFile.getAbsolutePath());
									setResult(PhotosVideoSelectionActivity.RESULT_FROM_RECORD_VIDEO, data);
									finish();
								}
							})
					.setNegativeButton(R.string.share_upload_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									seekbar.setProgress(0);
									shutterBtn.setBackgroundResource(R.drawable.camera_layout_video_startbtn_normal);
									if (videoFile != null
											&& videoFile.exists()) {
										videoFile.delete();
									}
									shutterBtn
											.setOnTouchListener(CameraActivity.this);
								}
							}).setCancelable(false).create();
			dialog.show();
		}
	}

	/**
	 * True selects the continuous mode for the current photo or video mode; false selects AUTO,
	 * which a one-off autoFocus call needs.
	 */
	private void toggleFocusMode(Camera camera, boolean isContinuousAuto) {
		if (camera != null) {
			if (isContinuousAuto) {
				if (isTakePhotoMode) {
					setFocusMode(camera,
							Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else {
					setFocusMode(camera,
							Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			} else {
				setFocusMode(camera, Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
	}

	/**
	 * Unsupported focus modes make setParameters throw; the exception is only printed, so the
	 * camera keeps its previous mode.
	 */
	private void setFocusMode(Camera camera, String focusMode) {
		if (camera != null && !TextUtils.isEmpty(focusMode)) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFocusMode(focusMode);
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The shutter is disarmed for the whole capture so a second touch cannot trigger another
	 * takePicture while one is in progress.
	 */
	private void takePhoto() {
		if (camera != null) {
			shutterBtn.setOnTouchListener(null);
			toggleFocusMode(camera, false);
			camera.lock();
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					// The picture is taken whether or not focus succeeded; the empty shutter
					// callback still lets the system play its shutter sound, and the JPEG arrives
					// in the jpeg callback.
					camera.takePicture(new Camera.ShutterCallback() {
						@Override
						public void onShutter() {
						}
					}, null, jpeg);
				}
			});
		}
	}


	private void startProcessPhotoDataTask(byte[] data, Camera camera) {
		// Only one processing task is kept; an earlier one is cancelled before the new one starts.
		cancelProcessPhotoDataTask();
		mProcessPhotoDataTask = new ProcessPhotoDataTask(data, camera);
		mProcessPhotoDataTask.execute();
	}

	private void cancelProcessPhotoDataTask() {
		if (mProcessPhotoDataTask != null
				&& !mProcessPhotoDataTask.isCancelled()) {
			mProcessPhotoDataTask.cancel(true);
		}
	}

	/**
	 * Toggles between photo and video mode and updates the shutter, hint texts, seek bar and flash
	 * icon to match.
	 */
	private void switchMode() {
		if (!isTakePhotoMode) {
			isTakePhotoMode = true;
			shutterBtn.setBackgroundResource(R.drawable.cinema_take_photo_shutter);
			seekbar.setVisibility(View.GONE);
			descriptionTv.setVisibility(View.GONE);
			tvspace.setVisibility(View.GONE);
			videoTv.setVisibility(View.INVISIBLE);
			flashIv.setImageResource(R.drawable.camera_layout_flash_able);
			photoTv.setText(R.string.photo);
			photoTv.setTextColor(getResources().getColor(
					R.color.camera_layout_red));
		} else {
			isTakePhotoMode = false;
			shutterBtn.setBackgroundResource(R.drawable.camera_layout_video_startbtn_bg);
			seekbar.setVisibility(View.VISIBLE);
			descriptionTv.setText((R.string.camera_layout_description));

			Spannable WordtoSpan = new SpannableString("找到有趣的画面，按住拍摄键开始拍摄吧!");
			// Characters 8 to 10 of the hint are set to an absolute size of 35 px.
			WordtoSpan.setSpan(new AbsoluteSizeSpan(35), 8, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   //设置指定位置文字的大小
			descriptionTv.setVisibility(View.VISIBLE);
			descriptionTv.setText(WordtoSpan);
			descriptionTv
					.setBackgroundResource(R.color.camera_layout_descriptionTv);
			flashIv.setImageResource(R.drawable.camera_layout_flash_disable);
			photoTv.setText(R.string.video);
			tvspace.setVisibility(View.VISIBLE);
			// Tap-to-focus is switched off in video mode; switching back to photo mode does not
			// re-attach it here, that happens on a camera switch.
			surfaceView.setOnTouchListener(null);
		}
	}

	/**
	 * After 700 ms the bar grows by 2 every 200 ms, so it reaches its maximum of 100 after 50
	 * ticks, about 10.7 s after starting; the progress bar does not go past its maximum.
	 */
	private void startVideoRecordTimer() {
		if (videoRecordTimer != null) {
			videoRecordTimer.cancel();
		}
		videoRecordTimer = new Timer();
		videoRecordTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on a background thread, so the seek bar is updated through
				// runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						seekbar.setProgress(seekbar.getProgress() + 2);
					}
				});
			}
		}, 700, 200);
	}

	/**
	 * A zero width or height means there is no usable size yet, so the previous preview size is
	 * kept and initCamera then skips setPreviewSize if it is still zero.
	 */
	private void initPreviewSize(int surfaceviewWidth, int surfaceviewHeight) {

		if (camera != null) {
			if (surfaceviewWidth != 0 && surfaceviewHeight != 0) {
				Point surfaceResolution = new Point(surfaceviewWidth,surfaceviewHeight);
				Point cameraResolution = CameraUtil.getCameraResolution(
						camera.getParameters(), this, surfaceResolution);
				previewWidth = cameraResolution.x;
				previewHeight = cameraResolution.y;
				Log.i(TAG, "initPreviewSize: width=" + previewWidth + ",height="
						+ previewHeight);
			}
		}
	}

	private void initPictureSize() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPictureSizes();
			pictureWidth = previewWidth;
			pictureHeight = previewHeight;
			// diff -1 marks "nothing chosen yet". Otherwise the supported size with the smallest
			// width+height distance to the preview wins, and <= lets later entries win ties.
			// Example: preview 1280x720 picks 1280x960 (distance 240) over 1920x1080 (distance
			// 1000).
			int diff = -1;
			for (Camera.Size size : sizes) {
				int currentDiff = (Math.abs(size.height - previewHeight) + Math
						.abs(size.width - previewWidth));
				if (diff == -1 || currentDiff <= diff) {
					diff = currentDiff;
					pictureWidth = size.width;
					pictureHeight = size.height;
				}
			}
			Log.i(TAG, "setPictureSize: width=" + pictureWidth + ",height="
					+ pictureHeight);
		}
	}

	/**
	 * Picks the CamcorderProfile whose frame is closest to 4:3 with a height of at least 360. The
	 * loop walks the quality constants from QUALITY_1080P down to QUALITY_LOW, and the strict
	 * less-than keeps the first, higher quality on ties. For example, 1920x1080 differs from 4:3
	 * by about 0.444 and loses to 640x480, which differs by 0.
	 */
	private void initVideoParams() {
		if (camera != null) {
			float minDiff = -1.0f;
			float currentDiff = -1.0f;
			CamcorderProfile matchedProfile = null;

			for (int quality = CamcorderProfile.QUALITY_1080P; quality >= CamcorderProfile.QUALITY_LOW; --quality) {
				// With no camera chosen yet, the default camera's profiles are used; otherwise
				// those of cameraId are used.
				if (cameraId == -1 && CamcorderProfile.hasProfile(quality)) {
					CamcorderProfile profile = CamcorderProfile.get(quality);

					Log.d(TAG, "has CamcorderProfile: videoFrameWidth="
							+ profile.videoFrameWidth + ",videoFrameHeight="
							+ profile.videoFrameHeight);
					currentDiff = (Math.abs((float) profile.videoFrameWidth
							/ profile.videoFrameHeight - 1.3333334f));
					if ((minDiff == -1.0f || currentDiff < minDiff)
							&& profile.videoFrameHeight >= 360) {
						matchedProfile = profile;
						minDiff = currentDiff;
					}
				} else if (CamcorderProfile.hasProfile(cameraId, quality)) {
					CamcorderProfile profile = CamcorderProfile.get(cameraId,
							quality);

					Log.d(TAG, "has CamcorderProfile: videoFrameWidth="
							+ profile.videoFrameWidth + ",videoFrameHeight="
							+ profile.videoFrameHeight);
					currentDiff = (Math.abs((float) profile.videoFrameWidth
							/ profile.videoFrameHeight - 1.3333334f));
					if ((minDiff == -1.0f || currentDiff < minDiff)
							&& profile.videoFrameHeight >= 360) {
						matchedProfile = profile;
						minDiff = currentDiff;
					}
				}
			}
			// If no profile met the height limit, QUALITY_HIGH is used as the fallback.
			if (matchedProfile == null) {

				if (cameraId == -1 && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
					matchedProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				} else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
					matchedProfile = CamcorderProfile.get(cameraId,CamcorderProfile.QUALITY_HIGH);
				}
				minDiff = (Math.abs((float) matchedProfile.videoFrameWidth
						/ matchedProfile.videoFrameHeight - 1.3333334f));
			}
			// A frame that is not exactly 4:3 resizes the preview to its own ratio, for example
			// 1280x720 gives a ratio of about 1.778.
			if (minDiff != 0.0f && matchedProfile != null) {
				resizeSurfaceView((float) matchedProfile.videoFrameWidth
						/ matchedProfile.videoFrameHeight);
			}

			videoHeight = matchedProfile.videoFrameHeight;
			videoWidth = matchedProfile.videoFrameWidth;
			videoFPS = matchedProfile.videoFrameRate;
			videoBitrate = matchedProfile.videoBitRate;
			videoCodec = matchedProfile.videoCodec;
			Log.i(TAG, "initVideoParams: videoWidth==" + videoWidth
					+ ",videoheight==" + videoHeight);
			Log.i(TAG, "initVideoParams: videoFPS==" + videoFPS);
			Log.i(TAG, "initVideoParams: videoBitrate = " + videoBitrate);
		}
	}

	/**
	 * Makes the preview as wide as the display and ratio times as tall, for example 1080 px wide
	 * at 4:3 gives a height of 1440 px; a ratio of zero or less, or no surface view yet, leaves it
	 * unchanged.
	 */
	private void resizeSurfaceView(float ratio) {
		if (ratio <= 0 || surfaceView == null) {

			return;
		}
		Point pointDisplay = new Point();
		getWindowManager().getDefaultDisplay().getSize(pointDisplay);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				pointDisplay.x, (int) (pointDisplay.x * ratio));
		surfaceView.setLayoutParams(layoutParams);

		Log.d(TAG,
				"resizeSurfaceView: (width=" + pointDisplay.x + ",height="
						+ (int) (pointDisplay.x * ratio) + ")");
	}

	/**
	 * Applies all settings to an open camera and starts the preview. The video profile is chosen
	 * before the preview size in video mode, and the picture size follows the preview size, so
	 * these steps must run in this order.
	 */
	private void initCamera() {
		if (camera != null) {
			if (!isTakePhotoMode) {
				initVideoParams();
				initPreviewSize(videoHeight, videoWidth);
			} else {
				initPreviewSize(surfaceView.getWidth(), surfaceView.getHeight());
			}
			initPictureSize();

			try {
				if (cameraInfo == null) {
					cameraInfo = new Camera.CameraInfo();
				}
				// 摄像头改变，调整方向问题
				int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
				int degrees = 0;
				int result = 0; // 预览要旋转的角度数，人像模式
				switch (displayRotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
				}
				// The display rotation formula: for a back camera with sensor orientation 90 and
				// ROTATION_0, the result is (90-0+360)%360 = 90. A front camera with orientation
				// 270 gives (270+0)%360 = 270, then (360-270)%360 = 90, which undoes the mirrored
				// preview.
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (isFrontCamera
							&& cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = i;
						isFrontCamera = true;
						rotation = cameraInfo.orientation;
						result = (rotation + degrees) % 360; // 前置摄像头镜像
						result = (360 - result) % 360; // 人像模式需要调整，调整方向问题
						break;
					} else if (!isFrontCamera
							&& cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						cameraId = i;
						isFrontCamera = false;
						rotation = cameraInfo.orientation;
						result = (rotation - degrees + 360) % 360;
						break;
					}
				}
				Camera.Parameters params = camera.getParameters();
				if (previewHeight != 0 && previewWidth != 0) {
					params.setPreviewSize(previewWidth, previewHeight);
				}
				if (pictureWidth != 0 && pictureHeight != 0) {
					params.setPictureSize(pictureWidth, pictureHeight);
				}
				params.setPictureFormat(ImageFormat.JPEG);
				// The index is forced into a valid range before both flash arrays are read.
				curFlashModeIndex = curFlashModeIndex >= 0 ? curFlashModeIndex : 0;
				curFlashModeIndex = curFlashModeIndex % FLASHMODES.length;
				params.setFlashMode(FLASHMODES[curFlashModeIndex]);
				flashIv.setImageResource(FLASHMODE_DRAWABLE_IDS[curFlashModeIndex]);
				camera.setParameters(params);
				// Continuous focus is set only for the back camera.
				if (!isFrontCamera) {
					toggleFocusMode(camera, true);
				}
				camera.setPreviewDisplay(surfaceHolder);
				// The result is stored before the preview starts so that calculateTapArea rotates
				// taps by the same angle the preview uses.
				displayOrientation = result;
				camera.setDisplayOrientation(result);
				camera.startPreview();

			} catch (IOException e) {
				Log.e(TAG, "initCamera: Failed to setPreviewDisplay", e);
			}
		}
	}

	private void openCamera() {
		try {
			// Camera.open() with no argument opens the first back-facing camera.
			if (cameraId == -1) {
				camera = Camera.open();
			} else {
				camera = Camera.open(cameraId);
			}
		}catch (Exception e){
			// A failure to open usually means the camera permission is missing; a hint is shown
			// only in that case, and the screen closes either way.
			if(!CommonUtils.hasPermission(this,Manifest.permission.CAMERA)){
				CommonUtils.showToastMessage(getApplicationContext(),"请确认相机权限是否开启");
			}
			finish();
		}
		if (camera != null) {
			initCamera();
		}
		// The switch button disabled by a camera switch is enabled again here, even if opening
		// failed.
		changeCameraLayout.setOnClickListener(CameraActivity.this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is kept for setPreviewDisplay and for the recorder's preview surface.
		surfaceHolder = holder;
		openCamera();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// A recording still running (the screen left while the shutter was held) is stopped as a
		// release of the shutter would, before its recorder is released below.
		if (isRecording) {
			recordOrStopVideo();
		}
		// A media scan is requested for the last video and picture so they show up in the gallery.
		refreshMediaDB();
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (videoRecorder != null) {
			videoRecorder.release();
			videoRecorder = null;
		}

	}

	private void refreshMediaDB() {
		if (videoFile != null && videoFile.exists()) {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(videoFile)));
		}
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
				.parse("file://" + pictureSavePath)));
	}
}
