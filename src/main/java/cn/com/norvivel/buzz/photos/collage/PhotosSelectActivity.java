/*
 * Lets the user fill each photo slot of a collage template, then turns the chosen images into
 * small squares and opens the collage editor. onCreate reads the template and any earlier paths
 * from the intent, sizes the path array to the template's image count, builds one slot background
 * per image and shows the album folder list. Folder and photo clicks arrive through the fragment
 * listener callbacks, and each picked photo fills the current slot of chooseListView and moves to
 * the next one. When every slot is filled, a background task crops and shrinks the images and
 * starts PhotoCollageActivity, whose result can replace the template and paths and rebuild the
 * slots.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.norvivel.buzz.AppManager;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.activity.CameraActivity;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.entity.AlbumInfo;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.entity.PhotoList;
import cn.com.norvivel.buzz.fragment.create.PhotosAlbumFragment;
import cn.com.norvivel.buzz.photos.activity.PhotoCutActivity;
import cn.com.norvivel.buzz.photos.activity.PhotosAlbumGridFragment;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.CheckImageLoaderConfiguration;
import cn.com.norvivel.buzz.photos.utils.PhotoUtil;
import cn.com.norvivel.buzz.photos.utils.ThumbnailsUtil;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.utils.LogUtil;
import cn.com.norvivel.buzz.utils.ProgressHelper;
import cn.com.norvivel.buzz.utils.ViewInjector;
import cn.com.norvivel.buzz.widgets.DraggableHorizonLinearLayout;
import cn.com.norvivel.buzz.widgets.PhotosSelectListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 拼图的照片选择页面。
 */
public class PhotosSelectActivity extends FragmentActivity implements
		View.OnClickListener, PhotosAlbumGridFragment.OnPhotoClickListener,
		PhotosAlbumFragment.OnPhotosFolderClickListener,
		DraggableHorizonLinearLayout.OnDoubleTapListener, CommonConst {
	
	private static final String TAG = "PhotosSelectActivity";
	
	private FrameLayout frameLayout;

	private RelativeLayout title_leftLayout;
	
	private TextView albumTv;
	
	private TextView titleTv;
	
	private RelativeLayout title_rightLayout;
	
	private TextView cancelTv;
	
	private Button cameraBtn;
	
	private Button makeBtn;
	
	private TextView descriptionTv;
	
	private PhotosSelectListView chooseListView;
	
	private LinearLayout bottomLayout;
	
	private FragmentManager fragmentManager;
	/**
	 * The fragment now shown in fragmentLayout; wipeCurFragment and onBackPressed compare it with
	 * the two cached fragments below to decide whether to hide it or pop it.
	 */
	private Fragment curFragment;
	/**
	 * Folder list, added once by showAblum and only shown or hidden after that.
	 */
	private PhotosAlbumFragment photosAlbumFragment;
	/**
	 * Grid of all photos, set only in ReadAllMediaTask.onPostExecute, so it stays null while the
	 * first load is running.
	 */
	private PhotosAlbumGridFragment allPhotosFragment;
	private CollageTemplate mCurTemplate;
	/**
	 * Kept so a running load can be cancelled by showAllMedia or cancelAllTask.
	 */
	private ReadAllMediaTask readAllMediaTask;
	/**
	 * Kept so a second press of makeBtn, or onPause, can cancel processing that is still running.
	 */
	private CheckAndPostProcessTask checkAndPostProcessTask;
	/**
	 * Number of slots, copied from the template's image count in refreshUI; makeBtn only starts
	 * processing when the selected count equals it.
	 */
	private int sourcesNum;
	
	/**
	 * 启动其他页面时使用的请求码，在onActivityResult中根据requestCode区分。
	 */
	private static final int REQUEST_TO_CAMERA_ACTIVITY = 0;
	/**
	 * onActivityResult switches on these together with REQUEST_TO_COLLAGE_PAGE (3), so all request
	 * codes must stay distinct.
	 */
	private static final int REQUEST_TO_PHOTO_CUT = 1;
	private static final int REQUEST_TO_VIDEO_CUT = 2;
	
	/*
	 * 相机拍照、视频、切图，处理结束后的数据回传。
	 * 用于标识resultCode。
	 */
	public static final int RESULT_FROM_TAKE_PICTURE = 3;
	public static final int RESULT_FROM_RECORD_VIDEO = 4;
	public static final int RESULT_FROM_PHOTO_CUT = 5;
	
	
	// 进入本类前，由上一个类传入的intent携带的extra，标志路径和类型的extra的key。
	public static final String EXTRA_INPUT_SELECTED_PHOTO_PATHS = "input_selected_photo_paths";
	public static final String EXTRA_INPUT_TEMPLATE = "input_template";
	
	// 离开本类时，生成的新的模板和数据传回到上一个类时，设置的extra的key。
	public static final String EXTRA_OUTPUT_SELECTED_PHOTO_PATHS = "output_selected_photo_paths";
	public static final String EXTRA_OUTPUT_TEMPLATE = "output_template";
	
	// 用来存储选择的照片的绝对路径。
	private String[] mPhotoPaths;
	
	// 跳转到拼图页面以生成一个新的拼图时的请求码。
	public final int REQUEST_TO_COLLAGE_PAGE = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppManager.getAppManager().addActivity(this);
		
		// Without a template there is no slot count to work from, so the page closes at once.
		mCurTemplate = getIntent().getParcelableExtra(EXTRA_INPUT_TEMPLATE);
		if(mCurTemplate == null) {
			Log.e(TAG, "no template selected");
			finish();
			return;
		}
        String[] selectedPaths = getIntent().getStringArrayExtra(EXTRA_INPUT_SELECTED_PHOTO_PATHS);
		if(selectedPaths != null && selectedPaths.length > 0) {
			// Arrays.copyOf fits the paths to the slot count: 2 paths for 4 slots give [a, b,
			// null, null], and 6 paths for 4 slots keep only the first four.
			mPhotoPaths = Arrays.copyOf(selectedPaths, mCurTemplate.getImageCount());
		}else {
			mPhotoPaths = new String[mCurTemplate.getImageCount()];
		}
		
		// The path array must exist before refreshUI hands it to chooseListView, and
		// fragmentManager must be set before showAblum commits a transaction.
		setContentView(R.layout.photos_selection);
		this.fragmentManager = getSupportFragmentManager();
		this.initView();
		this.refreshUI();
		this.showAblum();
	}
	
	private void initView(){
		// The view fields used below are not assigned anywhere else in this class, so this call
		// must set them before any listener is attached.
		ViewInjector.injectViews(this);
		
		this.title_leftLayout.setOnClickListener(this);
		this.title_rightLayout.setOnClickListener(this);
		this.makeBtn.setOnClickListener(this);
		
		// Any touch on the fragment area ends a drag running in chooseListView; returning false
		// lets the touch still reach the fragment content.
		this.frameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				PhotosSelectActivity.this.cancelDrag();
				return false;
			}
		});
		
		this.chooseListView.setOnDoubleTapListener(this);
		this.chooseListView.setOnClickListener(this);
		this.chooseListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// The pressed slot becomes current first, so the cut image coming back
						// under REQUEST_TO_PHOTO_CUT fills this same slot through
						// onPhotoClickListener.
						PhotosSelectActivity.this.chooseListView
								.setCurPosition(position);
						PhotosSelectActivity.this
								.intentToImageCutActivity(mPhotoPaths[position]);
						return true;
					}
				});

		this.chooseListView
				.setOnItemdeletedListener(new PhotosSelectListView.OnItemdeletedListener() {
					@Override
					public void onItemdeleted() {
						// Keeps the counter on makeBtn equal to the filled slots after a deletion.
						PhotosSelectActivity.this.makeBtn
								.setText(PhotosSelectActivity.this.chooseListView
										.getCurSelectedNum() + "");
					}
				});
	}

	private void refreshUI(){
		sourcesNum = mCurTemplate.getImageCount();
		// Swaps a fixed phrase of the description resource for the slot count, so four slots read
		// "4张照片"; if the resource lacks that phrase the text stays unchanged.
		this.descriptionTv.setText(this.getResources()
				.getString(R.string.photos_video_selection_description)
				.replace("5张照片,视频(可不加)", sourcesNum + "张照片"));
		// Slot backgrounds are drawn at 200 by 200 pixels, one bitmap per slot.
		this.chooseListView.init(sourcesNum, mPhotoPaths, generateSelectBoxBgs(mCurTemplate, 200, 200));
		this.makeBtn.setText(chooseListView.getCurSelectedNum() + "");
		CheckImageLoaderConfiguration.checkImageLoaderConfiguration(this);
	}
	
	/**
	 * Returns one bitmap per template image, each showing every box outline scaled to the target
	 * size, with box i filled in bitmap i; three images give three bitmaps, and a count of zero
	 * returns null.
	 */
	private Bitmap[] generateSelectBoxBgs(CollageTemplate template, int targetWidth, int targetHeight) {
		if(template == null) {
			throw new NullPointerException("template == null!");
		}
		Shape shape = null;
		Path path;
		Bitmap[] bgs = null;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		CollageTemplate.ImageParams imgParams;
		Bitmap bitmap;
		
		if(template.getImageCount() > 0) {
			bgs = new Bitmap[template.getImageCount()];
			//根据模板实际的照片数量，逐一生成选择框的背景图
			for(int i = 0; i < template.getImageCount(); i++) {
				bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(getResources().getColor(R.color.collage_photos_select_box_fill));
				
				//绘制单个背景图时，根据每个形状参数生成一个选择框背景图。当前的每个框背景图形状一致，只是有的是激活状态
				for(int j = 0 ; j < template.getImageCount(); j++) {
					imgParams = template.getImageParams().get(j);
					switch (imgParams.getType()) {
					// Only polygon boxes are drawn; circle and other types leave a null shape, so
					// that box gets no outline or fill.
					case POLYGON:
						shape = new Polygon(imgParams.getPoints());
						break;
					case CIRCLE:
						//TODO 待完善图形模板的操作。
						shape = null;
						
						break;
					default:
						shape = null;
						break;
					}
					//绘制 第i/image_count个背景图中的第j/image_count个选择框。
					if(shape != null ) {
						//首先，根据要生成的背景图的长宽比，生成背景图描边的路径。
						Point size = template.getSizeOfTheTemplate(this);
						// Maps template coordinates onto the bitmap: a 600 by 400 template drawn
						// at 200 by 200 gives scaleX 0.333 and scaleY 0.5, so boxes are stretched
						// unevenly when the aspect ratios differ.
						float scaleX = (float)targetWidth / size.x;
						float scaleY = (float)targetHeight / size.y;
						shape = shape.scale(scaleX, scaleY);
						path = shape.getPath();
						//然后，根据模板的配置，设置此背景图描边路径的旋转角度
						Matrix rotateM = new Matrix();
						// Rotates about the centre of the scaled shape's bounds, so each box turns
						// in place instead of swinging around the bitmap's corner.
						rotateM.postRotate(imgParams.getRotation(), shape.getBorderRect().centerX(), shape.getBorderRect().centerY());
						path.transform(rotateM);
						//然后，绘制路径
						paint.setStyle(Paint.Style.STROKE);
						// Stroke is one percent of the width, 2 pixels for a 200-pixel background.
						paint.setStrokeWidth(targetWidth / 100f);
						paint.setColor(getResources().getColor(R.color.collage_photos_select_box_stroke_normal));
						canvas.drawPath(path, paint);
						//然后，如果是此图片的第i个框，则单独绘制框中间区域为当前框颜色。
						if(j == i) {
							paint.setStyle(Paint.Style.FILL);
							paint.setColor(getResources().getColor(R.color.collage_photos_select_box_current));
							canvas.drawPath(path, paint);
						}
					}

				}
				bgs[i] = bitmap;
			}
			
		}
		return bgs;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftLayout:
			this.onBackPressed();
			break;
		case R.id.title_rightLayout:
			// The right title button closes the page while the cancel text is visible; otherwise
			// it opens the camera in picture mode, and the photo returns under
			// REQUEST_TO_CAMERA_ACTIVITY.
			if (this.cancelTv.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				Intent intent = new Intent(this, CameraActivity.class);
				intent.putExtra("to_take_picture", true);
				startActivityForResult(intent, REQUEST_TO_CAMERA_ACTIVITY);
			}
			break;
		case R.id.makeBtn:
			// Processing starts only when every slot is filled; an earlier task is cancelled and
			// FfmpegUtil stopped first so two runs never overlap.
			if(this.chooseListView.getCurSelectedNum() == sourcesNum ){
				if(null!=checkAndPostProcessTask){
					checkAndPostProcessTask.cancel(true);
					// 取消已经开始视频处理任务
					FfmpegUtil.stop();
				}
				this.checkAndPostProcessTask = new CheckAndPostProcessTask();
				this.checkAndPostProcessTask.execute();
			}else{
				String alertString = this.getResources().getString(R.string.not_enough_resources_description);
				// In the message "*" becomes the filled count and "()" the required count, for
				// example 2 and 4.
				alertString = alertString.replace("*", this.chooseListView.getCurSelectedNum()+"");
				alertString = alertString.replace("()", mCurTemplate.getImageCount()+"");
				CommonUtils.showDialogMessage(this, alertString);
			}
			
			break;
		// A tap on the slot list ends any drag and then falls into default, which does nothing
		// more.
		case R.id.chooseListView:
			cancelDrag();
		default:
			break;
		}
	}

	// 相册文件夹顶部GRIDVIEW点击事件，
	@Override
	public void onPhotosFolderClick(AlbumInfo album_data) {
		// 显示该文件夹的图片列表
		this.showList(album_data);
	}

	/**
	 * 图片点击后，把图片填入当前选择框，并自动选定下一个选择框。
	 * 
	 * @param photo_dat
	 */
	@Override
	public void onPhotoClickListener(PhotoInfo photo_dat) {
		LogUtil.logI(TAG, "photo clicked : " + photo_dat.getPath_absolute());
		// Fills the current slot; photos from the camera or cut page arrive here with image id -1.
		this.chooseListView.setImage(photo_dat.getImage_id(), photo_dat.getPath_absolute());
		this.makeBtn.setText(this.chooseListView.getCurSelectedNum() + "");
		this.scrollToNextBox();
	}

	private void scrollToNextBox() {
		//自动选定下一个选择框
		if(this.chooseListView.getCurPosition() < sourcesNum - 1) {
			this.chooseListView.setCurPosition(this.chooseListView.getCurPosition() + 1);
			//大于三行时，滚动视图。
			if(this.chooseListView.getCurPosition() > 2) {
				// Posted so the scroll runs after this callback returns, shifting the list by one
				// child width for each step past the third slot.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						int everyChildWidth = PhotosSelectActivity.this
								.getResources()
								.getDimensionPixelSize(
										R.dimen.photos_video_selection_linearlayout_childsize);
						PhotosSelectActivity.this.chooseListView.scrollBy(everyChildWidth);
					}
				});
			}
		}
	}

	private void showAllMedia() {
		// Does nothing when the all-photos grid is already the current fragment.
		if ((this.allPhotosFragment == null)
				|| (this.curFragment != this.allPhotosFragment)) {
			this.title_leftLayout.setVisibility(View.VISIBLE);
			this.cancelTv.setVisibility(View.GONE);
			this.cameraBtn.setVisibility(View.VISIBLE);
			this.bottomLayout.setVisibility(View.VISIBLE);

			this.wipeCurFragment();
			// A load still running is cancelled and dropped before any new one starts.
			if ((this.readAllMediaTask != null)
					&& (this.readAllMediaTask.getStatus() == AsyncTask.Status.RUNNING)) {
				this.readAllMediaTask.cancel(true);
				this.readAllMediaTask = null;
			}
			this.albumTv.setText(R.string.photo_album_title);
			this.titleTv.setText(R.string.all_photos);
			// The first visit loads media in the background and adds the grid in onPostExecute;
			// later visits only show the cached grid.
			if (this.allPhotosFragment == null) {
				this.readAllMediaTask = new ReadAllMediaTask(true);
				this.readAllMediaTask.execute(new Boolean[] { true });
			} else {
				this.fragmentManager.beginTransaction()
						.show(this.allPhotosFragment).commit();
			}
			// On a first visit this stores null, because the grid exists only once
			// ReadAllMediaTask has finished.
			this.curFragment = this.allPhotosFragment;
		}
	}

	/**
	 * Folder list view: hides the camera button and bottom bar, adds the folder fragment to the
	 * back stack once and only shows it on later calls.
	 */
	private void showAblum() {
		this.albumTv.setText(null);
		this.cameraBtn.setVisibility(View.GONE);
		this.bottomLayout.setVisibility(View.GONE);
		this.wipeCurFragment();
		this.titleTv.setText(R.string.photoAblums);
		if (this.photosAlbumFragment == null) {
			this.photosAlbumFragment = new PhotosAlbumFragment();
			this.fragmentManager.beginTransaction()
					.add(R.id.fragmentLayout, this.photosAlbumFragment)
					.addToBackStack(null).commit();
		} else {
			this.fragmentManager.beginTransaction()
					.show(this.photosAlbumFragment).commit();
		}
		this.curFragment = this.photosAlbumFragment;
	}
	/**
	 * Each call adds a fresh grid fragment on the back stack, which wipeCurFragment pops when the
	 * user leaves it; an album whose list is null or empty yields a PhotoList with no list set.
	 */
	private void showList(AlbumInfo album_data) {
		this.title_leftLayout.setVisibility(View.VISIBLE);
		this.cancelTv.setVisibility(View.GONE);
		this.cameraBtn.setVisibility(View.VISIBLE);

		this.titleTv.setText(album_data.getName_album());
		this.bottomLayout.setVisibility(View.VISIBLE);
		this.wipeCurFragment();
		Fragment newFragment = new PhotosAlbumGridFragment();
		Bundle args = new Bundle();
		
		PhotoList photo = new PhotoList();
		// 如果文件夹中的photo_data不为空，则从入参album_data获取图片数据。
		if((album_data.getList() != null) && !album_data.getList().isEmpty()){
			photo.setList(album_data.getList());
		}
		args.putSerializable("list", photo);

		newFragment.setArguments(args);
		this.fragmentManager.beginTransaction().add(R.id.fragmentLayout, newFragment)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null).commit();
		
		this.curFragment = newFragment;
	}

	/**
	 * The two cached fragments are only hidden so they keep their state; any other current
	 * fragment is a grid added by showList and is removed by popping the top back stack entry.
	 */
	private void wipeCurFragment(){
		if(null != this.curFragment){
			if((this.curFragment == this.allPhotosFragment) || (this.curFragment instanceof PhotosAlbumFragment)){
				this.fragmentManager.beginTransaction().hide(this.curFragment).commit();
			}else{
				this.fragmentManager.popBackStack();
			}
		}
	}
	
	private class ReadAllMediaTask extends AsyncTask<Boolean, Void, AlbumInfo> {
		/**
		 * Chooses the image or video store, the loading text and the album name.
		 */
		private boolean showPhotos = true;
		
		public ReadAllMediaTask(boolean showPhotos){
			this.showPhotos = showPhotos;
		}

		@Override
		protected void onPreExecute() {
			if(showPhotos){
				ProgressHelper.getInstance().show(
						PhotosSelectActivity.this,
						PhotosSelectActivity.this.getResources().getString(R.string.photos_loading));
			}else{
				ProgressHelper.getInstance().show(PhotosSelectActivity.this,
						PhotosSelectActivity.this.getResources().getString(R.string.videos_loading));
			}
		}

		@Override
		protected AlbumInfo doInBackground(Boolean... showPhotos) {
			AlbumInfo album_data = new AlbumInfo();
			try{
				Cursor cursor;
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String[] projection = {MediaStore.Images.Media.DATA, 
						MediaStore.Images.ImageColumns._ID};
				if(!this.showPhotos) {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				// Rows come sorted by modification date in ascending order, since the sort clause
				// has no DESC.
				cursor = PhotosSelectActivity.this.getContentResolver()
						.query(uri, projection, null, null,
								MediaStore.Images.Media.DATE_MODIFIED);
				List<PhotoInfo> list_data = new ArrayList<PhotoInfo>();
			
				while (cursor.moveToNext()) {
					int _idColumn = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns._ID);
					int dataColumn = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					int _id = cursor.getInt(_idColumn);
					String image_path = cursor.getString(dataColumn);
					
					if(FileUtil.isFileExistsReally(image_path)){
						ThumbnailsUtil.put(_id, "file://" + image_path);
						PhotoInfo photo_data = new PhotoInfo();
						
						photo_data.setImage_id(_id);
						photo_data.setPath_file("file://" + image_path);
						photo_data.setPath_absolute(image_path);
						list_data.add(photo_data);
					}
				}
				if (cursor != null) {
					cursor.close();
				}
				album_data.setList(list_data);
				if (this.showPhotos) {
					album_data.setName_album(PhotosSelectActivity.this.getResources()
							.getString(R.string.all_photos));
				} else {
					album_data.setName_album(PhotosSelectActivity.this.getResources()
							.getString(R.string.all_videos));
				}
			}catch(Exception e){
				// On any failure the album is still returned, possibly without a list or name, so
				// onPostExecute shows whatever was read.
				Log.e(TAG, "ReadAllMediaTask doInBackground error", e);
			}
			return album_data;
		}

		@Override
		protected void onPostExecute(AlbumInfo album_data) {
			try{
				// showList makes the new grid current; for photos it is then cached as
				// allPhotosFragment so showAllMedia can reuse it instead of reloading.
				PhotosSelectActivity.this.showList(album_data);
				if (showPhotos) {
					PhotosSelectActivity.this.allPhotosFragment = (PhotosAlbumGridFragment) PhotosSelectActivity.this.curFragment;
				}
				ProgressHelper.getInstance().cancel(PhotosSelectActivity.this);
			}catch (Exception e) {
				Log.e(TAG, "ReadAllMediaTask onPostExecute error", e);
			}
			
		}
	}
	

	/**
	 * onActivityResult(int, int, Intent):void
	 * requestCode 请求
	 * resultCode  返回的结果
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(TAG, "onActivityResult: requestCode="+requestCode+","+"resultCode="+resultCode);
		switch (requestCode) {
		case REQUEST_TO_CAMERA_ACTIVITY:
		case REQUEST_TO_PHOTO_CUT:
			// 在拍照和裁剪完返回执行
			if(resultCode == RESULT_FROM_TAKE_PICTURE || resultCode == RESULT_FROM_PHOTO_CUT){
				Log.i(TAG, "picture_path=="+data.getStringExtra("picture_path"));
				PhotoInfo photo = new PhotoInfo();
				photo.setImage_id(-1);
				photo.setPath_absolute(data.getStringExtra("picture_path"));
				this.onPhotoClickListener(photo);	
			}
			break;
		case REQUEST_TO_COLLAGE_PAGE:
			if(resultCode == RESULT_OK && data != null){
				// The collage page can send back a new template, and an absent one keeps the old;
				// the paths are fitted to the slot count as in onCreate, and refreshUI rebuilds
				// slots, backgrounds and the counter.
				CollageTemplate template = data.getParcelableExtra(EXTRA_INPUT_TEMPLATE);
				if(template != null) {
					mCurTemplate = template;
				}
				String[] selectedPaths = data.getStringArrayExtra(EXTRA_INPUT_SELECTED_PHOTO_PATHS);
				if(selectedPaths != null && selectedPaths.length > 0) {
					mPhotoPaths = Arrays.copyOf(selectedPaths, mCurTemplate.getImageCount());
				}else {
					mPhotoPaths = new String[mCurTemplate.getImageCount()];
				}
				refreshUI();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back from the all-photos grid or from an album grid returns to the folder list; back on
		// the folder list closes the page.
		if ((this.allPhotosFragment != null)
				&& (this.curFragment == this.allPhotosFragment)) {
			this.showAblum();
		} else if (this.curFragment instanceof PhotosAlbumFragment) {
			this.finish();
		} else {
			this.showAblum();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes this page from the AppManager registry it joined in onCreate.
		AppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}

	/**
	 * onDoubleTab(int):void
	 * 
	 * @see cn.com.norvivel.buzz.widgets.DraggableHorizonLinearLayout.OnDoubleTapListener#onDoubleTab(int)
	 */
	@Override
	public void onDoubleTab(int position) {
		// A double tap on a slot clears that slot.
		this.chooseListView.deleteResource(position);
	}

	/**
	 * intentToImageCutActivity(String):void
	 * 
	 * @param path
	 */
	private void intentToImageCutActivity(String path) {
		// A null or empty path opens nothing.
		if (!TextUtils.isEmpty(path)) {
			Intent intent = new Intent(this, PhotoCutActivity.class);
			intent.putExtra("input_picture_path", path);
			this.startActivityForResult(intent, REQUEST_TO_PHOTO_CUT);
		}
	}

	private void cancelDrag() {
		this.chooseListView.dragCancel();
	}
	
	private void cancelAllTask() {
		// Closes the progress dialog, cancels both tasks and stops FfmpegUtil; the task fields are
		// set to null so makeBtn sees no earlier task to cancel.
		ProgressHelper.getInstance().cancel(this);
		if(null!=this.checkAndPostProcessTask){
			this.checkAndPostProcessTask.cancel(true);
			this.checkAndPostProcessTask = null;
		}
		if(null!=this.readAllMediaTask){
			this.readAllMediaTask.cancel(true);
			this.readAllMediaTask = null;
		}
		// 取消正在进行的视频处理
		FfmpegUtil.stop();
	}

	/**
	 * Any departure, including opening the camera or cut page, ends a drag and cancels loading and
	 * processing.
	 */
	@Override
	protected void onPause() {
		// 取消拖动
		this.cancelDrag();
		// 暂停时取消所有任务
		this.cancelAllTask();
		super.onPause();
	}

	/**
	 * Runs on the CheckAndPostProcessTask worker thread and rewrites entries of mPhotoPaths in
	 * place; an image that is readable, square and at most 480 pixels on a side keeps its path.
	 */
	private void checkAndPostProcess() {
		for(int i = 0; i < mCurTemplate.getImageCount(); i++) {
			String path = mPhotoPaths[i];
			BitmapFactory.Options options = BitmapUtil.getOptions(path);
			if(options.outWidth == -1 || options.outHeight == -1 || 
					options.outWidth != options.outHeight || 
					options.outWidth > 480 || options.outHeight > 480) {
				Bitmap bitmap;
				//如果图片的高或宽超出了最大值，则压缩到480.
				if(options.outWidth > 480 || options.outHeight > 480) {
					// The larger of the two ratios sets the sample size: 1200 by 900 gives 2.5 and
					// 1.875, so inSampleSize is ceil(2.5) = 3.
					double widthRatio = ((double) options.outWidth) / 480.0;
					double heightRatio = ((double) options.outHeight) / 480.0;
					double ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
					options.inJustDecodeBounds = false;
					options.inSampleSize = (int) Math.ceil(ratio);
					bitmap = BitmapFactory.decodeFile(path, options);
				}else {
					// A smaller image that is not square, or whose bounds could not be read, is
					// decoded at full size; if decoding returns null, getWidth throws and the task
					// reports failure.
					bitmap = BitmapFactory.decodeFile(path);
				}
				//如果图片的高或宽不相等，则以短边为基准从高或宽的中部裁剪正方形。
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// Crops a centred square from the short side: a 400 by 300 bitmap gets x = 50 and
				// becomes 300 by 300.
				if(width != height) {
					int x, y;
					if(width > height) {
						x = (width - height) / 2;
						y = 0;
						bitmap = Bitmap.createBitmap(bitmap, x, y, height, height);  
					}else {
						x = 0;
						y = (height - width) / 2;
						bitmap = Bitmap.createBitmap(bitmap, x, y, width, width);
					}
				}
				//保存到缓存文件夹。
				String newPath = this.getExternalFilesDir(null) + "/collage_images/" + UUID.randomUUID() + ".jpg";
				PhotoUtil.saveAsPNGto(bitmap, newPath);
				//更新路径
				mPhotoPaths[i] = newPath;
			}
		}
	}
	
	/**
	 * Returns the template and paths to the caller with RESULT_OK under the output keys.
	 */
	private void finishForResult() {
		Intent data = new Intent();
		data.putExtra(EXTRA_OUTPUT_TEMPLATE, mCurTemplate);
		data.putExtra(EXTRA_OUTPUT_SELECTED_PHOTO_PATHS, mPhotoPaths);
		setResult(RESULT_OK, data);
		finish();
	}
	
	private class CheckAndPostProcessTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			ProgressHelper.getInstance().show(PhotosSelectActivity.this, getString(R.string.cinema_resources_processing));
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result;
			try {
				// Any exception makes the task return false, which shows a toast instead of
				// opening the collage page.
				checkAndPostProcess();
				result = true;
			}catch(Exception e) {
				Log.e(TAG, "Exception when excute asyntask checkAndPostProcess()", e);
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try{
				ProgressHelper.getInstance().cancel(PhotosSelectActivity.this);
				if(result == true) {
					// On success the collage page gets the template and processed paths, and its
					// result returns to onActivityResult under REQUEST_TO_COLLAGE_PAGE.
					Intent intent = new Intent(PhotosSelectActivity.this, PhotoCollageActivity.class);
					intent.putExtra(EXTRA_OUTPUT_TEMPLATE, mCurTemplate);
					intent.putExtra(EXTRA_OUTPUT_SELECTED_PHOTO_PATHS, mPhotoPaths);
					startActivityForResult(intent, REQUEST_TO_COLLAGE_PAGE);
				}else {
					Toast.makeText(PhotosSelectActivity.this, getString(R.string.cinema_resources_process_failed), Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e) {
				Log.e(TAG, "Exception when excute asyntask checkAndPostProcess()", e);
			}
			super.onPostExecute(result);
		}
	}

}
