/*
 * Lets the user fill the numbered boxes of the chosen movie template with photos and, if the
 * template has one, a final video, then prepares those files for the movie editing screen.
 * onCreate stores the template and builds the box list (chooseListView). The album list opens
 * first. Album and grid fragments report clicks back to this activity, which puts each chosen file
 * into the current box of chooseListView. Whether the current box is the video box (toChooseVideo)
 * decides whether photo or video fragments are shown, what the camera records, and which cut
 * screen a long press opens. The make button runs CheckAndPostProcessTask, which squares and
 * shrinks the photos and crops the video off the UI thread before moving on.
 */
package cn.com.norvivel.buzz.cinema.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import cn.com.norvivel.buzz.BuzzApplication;
import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.activity.RecordMusicActivity;
import cn.com.norvivel.buzz.activity.TabHostActivity;
import cn.com.norvivel.buzz.cinema.utils.FfmpegUtil;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.cinema.utils.MediaMetadataUtil;
import cn.com.norvivel.buzz.entity.AlbumInfo;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.entity.PhotoList;
import cn.com.norvivel.buzz.entity.Template;
import cn.com.norvivel.buzz.fragment.create.PhotosAlbumFragment;
import cn.com.norvivel.buzz.fragment.create.VideoGridFragment;
import cn.com.norvivel.buzz.fragment.create.VideosAlbumFragment;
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
import cn.com.norvivel.buzz.widgets.ChooseListView;
import cn.com.norvivel.buzz.widgets.DraggableHorizonLinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *    选择照片和视频, 对应电影模板的第一步
 *    
 *    左上角, title_leftLayout 是返回按钮
 *    
 *    右上角, title_rightLayout: 当cancelTv显示时，点击回到MicrofilmMakingActivity；
 *    否则是拍摄按钮，按下跳转到CameraActivity
 *    
 *      PhotosAlbumFragment 和 　VideosAlbumFragment: 分别显示照片和视频的相册列表，点击某个相册后，
 *      用 PhotosAlbumGridFragment 或 VideoGridFragment 显示相册中的照片或视频。
 */
public class PhotosVideoSelectionActivity extends FragmentActivity implements View.OnClickListener,
											PhotosAlbumGridFragment.OnPhotoClickListener, PhotosAlbumFragment.OnPhotosFolderClickListener,
											ChooseListView.VideoIvClickListener, VideosAlbumFragment.OnVideoFolderClickListener,
											VideoGridFragment.OnVideoClickListener, DraggableHorizonLinearLayout.OnDoubleTapListener, CommonConst{
	
	private static final String TAG = "PhotosVideoSlectionActivity";
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int REQUEST_TO_CAMERA_ACTIVITY = 0;
	private static final int REQUEST_TO_PHOTO_CUT = 1;
	private static final int REQUEST_TO_VIDEO_CUT = 2;
	/**
	 * Result codes that CameraActivity and PhotoCutActivity are expected to return;
	 * onActivityResult reads the file path from EXTRA_PICTURE_PATH or EXTRA_VIDEO_PATH.
	 */
	public static final int RESULT_FROM_TAKE_PICTURE = 3;
	public static final int RESULT_FROM_RECORD_VIDEO = 4;
	public static final int RESULT_FROM_PHOTO_CUT = 5;
	
	public static final String EXTRA_TO_TAKE_PICTURE = "to_take_picture";
	public static final String EXTRA_PICTURE_PATH = "picture_path";
	public static final String EXTRA_VIDEO_PATH = "video_path";
	public static final String EXTRA_TEMPLATE = "template";
	public static final String EXTRA_REQUIRE_REFRESH_UI = "refresh_ui";

	/**
	 * 标题栏；其中title_leftLayout是返回按钮, titleTv显示标题, title_rightLayout是拍摄按钮
	 * 控件由ViewInjector按字段名注入
	 */
	private RelativeLayout title_leftLayout; 
	/**
	 * Injected with the other views by ViewInjector in initView, so the field names must match the
	 * layout ids.
	 */
	private RelativeLayout title_rightLayout;
	private TextView albumTv;
	private TextView cancelTv;
	private Button cameraBtn;
	private TextView titleTv;
	private Button makeBtn;
	
	/**
	 * 描述信息，以及已选资源列表控件ChooseListView
	 */
	private FrameLayout frameLayout;
	private TextView descriptionTv;
	private ChooseListView chooseListView;
	/**
	 * 读取图片比较耗时，因此一旦读取，就不会重新读取，而是直接显示，这里做了缓存。
	 */
	private PhotosAlbumGridFragment allPhotosFragment;
	/**
	 * Set only once, by ReadAllMediaTask.onPostExecute; after that showAllMedia shows the cached
	 * fragment instead of querying the media store again.
	 */
	private VideoGridFragment allVideosFragment;
	private PhotosAlbumFragment photosAlbumFragment;
	private VideosAlbumFragment videosAlbumFragment;
	
	private LinearLayout bottomLayout;
	/**
	 * 保存进入本页面时CinemaResources的状态，返回时恢复
	 */
	private Memento resourceMemento;
	/**
	 * Fragment now in R.id.fragmentLayout; wipeCurFragment, onBackPressed and
	 * onVideoIvClick/onPhotoIvClick branch on it.
	 */
	private FragmentManager fragmentManager;
	private Fragment curFragment;
	
	/**
	 * Kept so showAllMedia, the make button and cancelAllTask (from onPause) can cancel a running
	 * task.
	 */
	private ReadAllMediaTask readAllMediaTask;
	private CheckAndPostProcessTask checkAndPostProcessTask;
	/**
	 * 当前计划有多少选图的框框 
	 */
	private int sourcesNum;

	/**
	 * The memento is taken before setCurTemplate runs, so backing out of the album list restores
	 * the resources as they were before this template was applied. With no template the screen
	 * falls back to TabHostActivity and finishes without inflating its layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
		//初始化Memento管理器，保存CinemaResource的状态
		resourceMemento = CinemaResources.createMemento();
		//接收选择的模板
		Template template = (Template) getIntent().getSerializableExtra(EXTRA_TEMPLATE);
		CinemaResources.setCurTemplate(this, template, false, null);
		if(CinemaResources.getCurTemplate() != null) {
			setContentView(R.layout.photos_and_video_selection);
			fragmentManager = getSupportFragmentManager();
			//初始化数据
			initView();
			//画出初始化视图
			refreshSourcesList();
		}else {
			startActivity(new Intent(this, TabHostActivity.class));
			finish();
		}	
		
	}
	
	/**
	 * 视图框架初始化，各个按钮的监听内容等。
	 */
	private void initView() {
		// Views must be injected before any listener is attached below, or the fields would still
		// be null.
		ViewInjector.injectViews(this);
		//左上角取消按键和右上角提交按键的监听事件。
		title_leftLayout.setOnClickListener(this);
		title_rightLayout.setOnClickListener(this);
		makeBtn.setOnClickListener(this);
		//触摸时取消拖动
		frameLayout.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so it still reaches the views
				// underneath after the drag is cancelled.
				cancelDrag();
				return false;
			}
		});
		/**
		 * 视频框被点击时，会调用 onVideoIvClick
		 */
		chooseListView.setVideoIvClickListener(this);
		/**
		 * 在被选择的列表缩略显示框中,double tap 删除图片或者视频
		 */
		chooseListView.setOnDoubleTapListener(this);
		/**
		 * 点击选择列表，取消拖动
		 */
		chooseListView.setOnClickListener(this);
		/**
		 * 长按进入裁剪页面
		 */
		chooseListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// The pressed box becomes current before the cut screen opens. Its result comes
				// back through onPhotoClickListener or onVideoClick, which fill boxes via
				// chooseListView.setImage.
				chooseListView.setCurPosition(position);
				intentToImageOrVideoCutActivity(position);
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
		chooseListView.setOnItemdeletedListener(new ChooseListView.OnItemdeletedListener(){ //删除元素后，刷新底部数量
			@Override
			public void onItemdeleted() {
				// Keeps the counter on the make button in step with the boxes after a double-tap
				// delete.
				makeBtn.setText(""+chooseListView.getCurSelectedNum());			
			}
			
		});
	}
	/**
	 * 重新刷新待选取的列表，
	 * 
	 * chooseListView  执行了 chooseListView.init(sourcesNum, CinemaResources.getCurTemplate().hasVideo());
	 * 
	 */
	private void refreshSourcesList() {
		// Box count: with a video the last box is reserved for it. For example, a template with 5
		// photos and a video gives sourcesNum 6, with indexes 0 to 4 for photos and 5 for the
		// video. The description text gets its "5" replaced by the photo count (6 - 1 = 5 here).
		if (CinemaResources.getCurTemplate().hasVideo()) {
			//有视频，那么缺省的是多1的位置
			sourcesNum = CinemaResources.getCurTemplate().getPhotoNum() + 1;
			descriptionTv.setText(getResources()
					.getString(R.string.photos_video_selection_description)
					.replace("5", "" + (sourcesNum - 1)));
		}else {
			// Without a video every box is a photo box, and a fixed fragment of the description
			// text is replaced with the count, so the wording never mentions a video.
			sourcesNum = CinemaResources.getCurTemplate().getPhotoNum();
			descriptionTv
					.setText(getResources()
							.getString(R.string.photos_video_selection_description)
							.replace("5\u5f20\u7167\u7247,\u89c6\u9891(\u53ef\u4e0d\u52a0)", sourcesNum + "\u5f20\u7167\u7247"));
		}
		// Must run before showAblum, because toChooseVideo reads chooseListView's current position
		// to pick photo or video albums.
		chooseListView.init(sourcesNum, CinemaResources.getCurTemplate().hasVideo());
		makeBtn.setText(""+chooseListView.getCurSelectedNum());

		/**
		 * 图片查看器的配置，在选择开始就开始配置
		 */
		CheckImageLoaderConfiguration.checkImageLoaderConfiguration(this);
		/**
		 * initalized album，先显示表册
		 */
		showAblum();
	}
	/**
	 * 各个按钮的监听功能响应事件，拍照，退出，提交按钮，框框等。
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_leftLayout:
			onBackPressed();
			break;
		case R.id.title_rightLayout:
			// With cancelTv hidden the right button opens the camera, set to photo or video mode
			// by the type of the current box.
			if (cancelTv.getVisibility()==View.VISIBLE) {
				/**
				 * 回到MicrofilmMakingActivity
				 */
				Intent intent = new Intent(PhotosVideoSelectionActivity.this, MicrofilmMakingActivity.class);
				startActivity(intent);
				overridePendingTransition(
						android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			} else {
				/**
				 * 启动相机拍照或录像
				 */
				Intent intent = new Intent(this, CameraActivity.class);
				if (!toChooseVideo()) {
					intent.putExtra(EXTRA_TO_TAKE_PICTURE, true);
				} else {
					intent.putExtra(EXTRA_TO_TAKE_PICTURE, false);
				}
				startActivityForResult(intent, REQUEST_TO_CAMERA_ACTIVITY);
			}
			break;
		case R.id.makeBtn:
			//let's check if the resource is enough
			/**
			 * sourcesNum 代表的是当前模板要求的照片数目，有视频时再 + 1
			 *
			 * sourceNum 被赋值给chooseListView 作为当前平铺列表的个数
			 *
			 * chooseListView.getCurSelectedPhotosNum()  ---- 当前选择的照片数目
			 */
			if((CinemaResources.getCurTemplate().hasVideo() && (chooseListView.getCurSelectedPhotosNum() == sourcesNum -1))
				||
					!CinemaResources.getCurTemplate().hasVideo() && chooseListView.getCurSelectedNum() == sourcesNum) {
				// Trims or pads the images array to exactly the template's photo count, because
				// checkAndPostProcess indexes it from 0 up to getPhotoNum() - 1.
				CinemaResources.images=Arrays.copyOf(CinemaResources.images, CinemaResources.getCurTemplate().getPhotoNum());
				//启动异步线程，保存图片
				if(checkAndPostProcessTask != null) {
					checkAndPostProcessTask.cancel(true);
					FfmpegUtil.stop();
				}
				checkAndPostProcessTask = new CheckAndPostProcessTask();
				checkAndPostProcessTask.execute();
			}else {
				// The warning text has "*" replaced with the selected photo count and "()" with
				// the required count.
				String alertString = getResources().getString(R.string.not_enough_resources_description);
				alertString = alertString.replace("*", "" + chooseListView.getCurSelectedPhotosNum());
				alertString = alertString.replace("()", "" + CinemaResources.getCurTemplate().getPhotoNum());
				CommonUtils.showDialogMessage(this, alertString);
			}
			break;
		case R.id.chooseListView:
			cancelDrag();
			break;
		}
	}
	/**
	 * 视频框被点击时，如果当前不是视频页面，则显示全部视频。
	 */
	@Override
	public void onVideoIvClick() {
		// Avoids rebuilding the screen when a video fragment is already shown. Only the two video
		// fragment types count, so coming from photo views always leads to the video list.
		if (!(curFragment instanceof VideosAlbumFragment)
				&&  !(curFragment instanceof VideoGridFragment)) {
			// 转动页面到上次显示的视频位置
			 showAllMedia();
		}
	}
	
	/**
	 * 照片框被点击时，如果当前不是照片页面，则显示全部照片。
	 */
	@Override
	public void onPhotoIvClick() {
		if (!(curFragment instanceof PhotosAlbumFragment)
				&&  !(curFragment instanceof PhotosAlbumGridFragment)) {
			//转动页面到上次显示的位置: 第一次会用异步的方式,加载所有的图片
			 showAllMedia();
		}
	}
	/**
	 * 相册列表中点击某个相册，给出一个AlbumInfo，显示其中的内容。
	 */
	@Override
	public void onPhotosFolderClick(AlbumInfo album) {
		//图片视频相册,都调用这个函数, 传入的是 AlbumInfo 这个类作为参数
		showList(album);
	}
	@Override
	public void onVideoFolderClick(AlbumInfo album) {
		//图片视频相册,都调用这个函数, 传入的是 AlbumInfo 这个类作为参数
		showList(album);
	}
	/**
	 * 点击照片时，把照片放入当前选择框，并滚动到下一个选择框
	 */
	@Override
	public void onPhotoClickListener(PhotoInfo info) {
		// Ignored while the video box is current, so a photo can never land in the video slot.
		if (!toChooseVideo()) {
			LogUtil.logI(TAG, "photo clicked : " + info.getPath_absolute());
			chooseListView.setImage(info.getImage_id(), info.getPath_absolute());
			makeBtn.setText(""+chooseListView.getCurSelectedNum());
			scrollToNextBox();
		}
	}
	/**
	 * 点击视频时，时长不足10s则提示，否则放入当前选择框
	 */
	@Override
	public void onVideoClick(PhotoInfo info) {
		String video = info.getPath_absolute();
		long duration = MediaMetadataUtil.getDuration(video);
		// getDuration is compared against VIDEO_RECORD_MIN_LENGTH * 1000, so the constant is in
		// seconds and the duration in milliseconds. Unlike photos, an accepted video does not
		// advance the current box.
		if(duration < VIDEO_RECORD_MIN_LENGTH*1000) {
			CommonUtils.showToastMessage(this, getString(R.string.video_length_less_than_10s));
		}else {
			chooseListView.setImage(info.getImage_id(), info.getPath_absolute());
			makeBtn.setText(""+chooseListView.getCurSelectedNum());
		}
	}
	/**
	 * 选中下一个格子，必要时滚动列表显示出下一个格子
	 */
	private void scrollToNextBox() {
		// Advances only up to the last index (sourcesNum - 1), so filling the last box leaves the
		// position on it.
		if(chooseListView.getCurPosition() < sourcesNum - 1) {
			chooseListView.setCurPosition(chooseListView.getCurPosition() + 1);
			// From the fourth box on (index 3 or higher), the list is scrolled by one child width.
			// The scroll is posted to the UI thread's queue, so it runs after the current click
			// has been handled.
			if (chooseListView.getCurPosition() > 2) {
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						int childSize = getResources().getDimensionPixelSize(
								R.dimen.photos_video_selection_linearlayout_childsize);
						chooseListView.scrollBy(childSize);
					}
				});
			}
		}
		
	}
	
	/**
	 * 显示全部照片或全部视频，第一次显示时异步读取
	 */
	private void showAllMedia() {
		// Rebuilds the view unless the cached "all" fragment for the current mode is already on
		// screen. For example, in photo mode with allPhotosFragment current, the first clause is
		// false and nothing happens.
		if ((toChooseVideo() || allPhotosFragment == null || curFragment != allPhotosFragment)
				&& (!toChooseVideo() || allVideosFragment == null || curFragment != allVideosFragment)) {
			title_leftLayout.setVisibility(View.VISIBLE);
			cancelTv.setVisibility(View.GONE);
			cameraBtn.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			//去除所有之前的fragment, 如果有的话。
			wipeCurFragment();
			//彻底停止当前运行的内容
			if(readAllMediaTask != null) {
				// A task that is still running is cancelled before a new one starts, so a late
				// onPostExecute cannot replace the fragment just chosen.
				if(readAllMediaTask.getStatus() == AsyncTask.Status.RUNNING) {
					readAllMediaTask.cancel(true);
					readAllMediaTask = null;
				}
			}
			if (!toChooseVideo()) {
				albumTv.setText(R.string.photo_album_title);
				titleTv.setText(R.string.all_photos);
				// The first time, curFragment becomes null here. ReadAllMediaTask.onPostExecute
				// later adds the grid through showList and caches it.
				if (allPhotosFragment == null) {
					readAllMediaTask = new ReadAllMediaTask(true);
					readAllMediaTask.execute(true);
				} else {
					fragmentManager.beginTransaction().show(allPhotosFragment).commit();
				}
				curFragment = allPhotosFragment;
			} else {
				titleTv.setText(R.string.all_videos);
				if (allVideosFragment == null) {
					readAllMediaTask = new ReadAllMediaTask(false);
					readAllMediaTask.execute(false);
				} else {
					fragmentManager.beginTransaction().show(allVideosFragment).commit();
				}
				curFragment = allVideosFragment;
			}
		}
	}
	
	/**
	 * 显示照片或视频的相册列表。
	 */
	private void showAblum() {
		// The album list hides the camera button and the bottom bar, which showAllMedia and
		// showList show again.
		albumTv.setText(null);
		cameraBtn.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		//remove all other fragment first
		wipeCurFragment();
		if (!toChooseVideo()) {
			titleTv.setText(R.string.photoAblums);
			// Album fragments are created once, then only hidden and shown, so switching between
			// photo and video boxes keeps each list's state.
			if (photosAlbumFragment == null) {
				photosAlbumFragment = new PhotosAlbumFragment();
				fragmentManager.beginTransaction()
					.add(R.id.fragmentLayout, photosAlbumFragment)
					.addToBackStack(null)
					.commit();
			
			} else {
				fragmentManager.beginTransaction().show(photosAlbumFragment).commit();
			}
			curFragment = photosAlbumFragment;
		} else {
			titleTv.setText(R.string.videoAblums);
			if (videosAlbumFragment == null) {
				videosAlbumFragment = new VideosAlbumFragment(this);
				fragmentManager.beginTransaction()
					.add(R.id.fragmentLayout, videosAlbumFragment)
					.addToBackStack(null)
					.commit();
			} else {
				fragmentManager.beginTransaction().show(videosAlbumFragment).commit();
			}
			curFragment = videosAlbumFragment;
		}

	}
	/**
	 * 显示照片/视频列表
	 * 
	 * @param album
	 */
	private void showList(AlbumInfo album) {
		title_leftLayout.setVisibility(View.VISIBLE);
		cancelTv.setVisibility(View.GONE);
		cameraBtn.setVisibility(View.VISIBLE);
		titleTv.setText(album.getName_album());
		bottomLayout.setVisibility(View.VISIBLE);
		//remove all other fragment first
		wipeCurFragment();
		// The grid type follows the current box: a photo grid for photo boxes and a video grid for
		// the video box.
		Fragment newFragment = null;
		if (!toChooseVideo()) {
			newFragment = new PhotosAlbumGridFragment();
		} else {
			newFragment = new VideoGridFragment(this);
		}
		Bundle bundle = new Bundle();
		PhotoList photoList = new PhotoList();
		// An album with a null or empty list still sends an empty PhotoList, so the fragment
		// always receives a "list" argument.
		if (album.getList() != null && !album.getList().isEmpty()) {
			photoList.setList(album.getList());
		}
		bundle.putSerializable("list", photoList);
		newFragment.setArguments(bundle);
		
		fragmentManager.beginTransaction()
			.add(R.id.fragmentLayout, newFragment)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack(null)
			.commit();
		curFragment = newFragment;
	}
	
	/**
	 * Cached fragments (the two "all" grids and the album lists) are only hidden, so they can be
	 * shown again cheaply. Any other grid, added by showList with addToBackStack, is popped and
	 * thrown away.
	 */
	private void wipeCurFragment() {
		if (curFragment != null) {
			if (curFragment == allPhotosFragment || curFragment == allVideosFragment
					|| curFragment instanceof PhotosAlbumFragment
					|| curFragment instanceof VideosAlbumFragment) {
				fragmentManager.beginTransaction().hide(curFragment).commit();
			} else {
				fragmentManager.popBackStack();
			}
		}
	}
	/**
	 * 判断当前位置是否是模板中最后一个视频框。
	 * @return
	 */
	private boolean toChooseVideo() {
		// True only when the template has a video and the last box (index sourcesNum - 1) is
		// current.
		return CinemaResources.getCurTemplate()
				.hasVideo()
				&& (chooseListView.getCurPosition() == (sourcesNum - 1));
	}
	/**
	 * 把选中的图片处理成不超过480的正方形图片，并裁剪选中的视频
	 */
	private void checkAndPostProcess() {
		// Runs on CheckAndPostProcessTask's worker thread. Each template photo is checked in turn,
		// and any exception ends the task with a failure result.
		for(int i = 0; i < CinemaResources.getCurTemplate().getPhotoNum(); i++) {
			String src = CinemaResources.images[i].getPath();
			BitmapFactory.Options options = BitmapUtil.getOptions(src);
			//已是不超过480的正方形图片，无需处理
			if(options.outWidth != -1 && options.outHeight != -1
					&& options.outWidth == options.outHeight && (options.outWidth <= CINEMA_PHOTO_MAXSIZE && options.outHeight <= CINEMA_PHOTO_MAXSIZE)) {
				continue;
			}
			Bitmap bitmap;
			if(options.outWidth <= CINEMA_PHOTO_MAXSIZE && options.outHeight <= CINEMA_PHOTO_MAXSIZE) {
				//rectangle
				bitmap = BitmapFactory.decodeFile(src);
			}else {
				//sample
				double sampleX = (double)options.outWidth/(double)CINEMA_PHOTO_MAXSIZE;
				double sampleY = (double)options.outHeight/(double)CINEMA_PHOTO_MAXSIZE;
				double sample = sampleX > sampleY ? sampleX : sampleY;
				// The options come from BitmapUtil.getOptions and are reused, so
				// inJustDecodeBounds is cleared here to get pixels instead of only bounds.
				options.inJustDecodeBounds = false;
				options.inSampleSize = (int) Math.ceil(sample);
				bitmap = BitmapFactory.decodeFile(src, options);
			}
			int realWidth = bitmap.getWidth();
			int realHeight = bitmap.getHeight();
			//generate square
			if(realWidth != realHeight) {
				if(realWidth > realHeight) {
					bitmap = Bitmap.createBitmap(bitmap, (realWidth-realHeight)/2, 0, realHeight, realHeight);
				}else {
					bitmap = Bitmap.createBitmap(bitmap, 0, (realHeight-realWidth)/2, realWidth, realWidth);
				}
			}
			// The square bitmap is saved under index i, together with the photo's current path.
			PhotoUtil.saveCinemaRes(this, bitmap,i, CinemaResources.images[i].getPath());
		}
			
		/*
		 * 把视频裁剪成10s
		 * */
		//视频有效,并且没有格式化过
		if (CinemaResources.videoInfo.getHeight() > 0 && CinemaResources.videoInfo.getWidth() > 0 
				&& !TextUtils.isEmpty(CinemaResources.videoInfo.getPath())
				&& !((getExternalFilesDir(null) + "/cinemaRes/format_selected_video.mp4").equals(CinemaResources.videoInfo.getPath()))) {
				// The height-to-width ratio is passed to FfmpegUtil.CropAndCutVideoTo10s. On
				// success the video path is switched to the output file, so a later run skips the
				// crop.
				float ratio = (float)CinemaResources.videoInfo.getHeight()/CinemaResources.videoInfo.getWidth();
					String dest = getExternalFilesDir(null) + "/cinemaRes/format_selected_video.mp4";
					boolean succeed = FfmpegUtil.CropAndCutVideoTo10s(CinemaResources.videoInfo.getPath(), 
							dest, 0, ratio, false);
					if (succeed) {
						CinemaResources.videoInfo.setPath(dest);
					}
					else {
						// This runs in CheckAndPostProcessTask's worker, so the toast goes to the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(PhotosVideoSelectionActivity.this, getString(R.string.video_format_failed), Toast.LENGTH_SHORT).show();
							}
						});
						//视频处理失败
					}
		}
	}
	
	
	/**
	 * 处理拍摄页面和裁剪页面返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode);
		switch (requestCode) {
		// Camera and photo-cut results share one handler. A picture comes back as a new PhotoInfo
		// with image id -1 and is placed like a clicked photo, including moving on to the next
		// box.
		case REQUEST_TO_CAMERA_ACTIVITY:
		case REQUEST_TO_PHOTO_CUT:
			switch (resultCode) {
			case RESULT_FROM_TAKE_PICTURE:
			case RESULT_FROM_PHOTO_CUT:
				Log.i(TAG, "picture_path==" + data.getStringExtra(EXTRA_PICTURE_PATH));
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.setImage_id(-1);
				photoInfo.setPath_absolute(data.getStringExtra(EXTRA_PICTURE_PATH));
				//图片结果，进行在视图上的object标记
				onPhotoClickListener(photoInfo);
				break;
			// A recorded video goes through onVideoClick, so the minimum-length check applies to
			// it as well.
			case RESULT_FROM_RECORD_VIDEO:
				Log.i(TAG, "video_path==" + data.getStringExtra(EXTRA_VIDEO_PATH));
				PhotoInfo uploadVideoInfo = new PhotoInfo();
				uploadVideoInfo.setImage_id(-1);
				uploadVideoInfo.setPath_absolute(data.getStringExtra(EXTRA_VIDEO_PATH));
				//视频结果，进行在视图上的object标记+Icon
				onVideoClick(uploadVideoInfo);
				break;
			}
			break;
		case REQUEST_TO_VIDEO_CUT:	
			// The cut video is always read from the fixed format_selected_video.mp4 path, not from
			// the result intent.
			if (resultCode == RESULT_OK) {
				PhotoInfo videoInfo = new PhotoInfo();
				videoInfo.setImage_id(-1);
				videoInfo.setPath_absolute(getExternalFilesDir(null) + "/cinemaRes/format_selected_video.mp4");
				//视频结果，进行在视图上的object标记+Icon
				onVideoClick(videoInfo);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 回退：在照片/视频列表页面时回到相册列表；
	 * 在相册列表页面时恢复CinemaResources的状态，进入模板制作页面MicrofilmMakingActivity
	 */
	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// Back goes one level at a time: from an "all" list or an album's grid to the album list,
		// and from the album list out of the screen. MicrofilmMakingActivity is started without
		// calling finish().
		if ((allPhotosFragment != null && curFragment == allPhotosFragment) ||
				(allVideosFragment != null && curFragment == allVideosFragment)) {
			showAblum();
        }else if((curFragment instanceof PhotosAlbumFragment)||(curFragment instanceof VideosAlbumFragment)) {
			// Puts CinemaResources back to its state at onCreate, so selections made here are
			// dropped when leaving this way.
			CinemaResources.restoreMemento(resourceMemento);
			Intent intent = new Intent(PhotosVideoSelectionActivity.this, MicrofilmMakingActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		}else {
			//如果当前是图片/视频列表的状态，则回到相册列表
			showAblum();
		}
	}
	/**
	 * 在被选择帧的位置,双击有删除图片和视频的功能, 这里是删除的功能
	 */
	@Override
	public void onDoubleTab(int position) {
		// Removes whatever the double-tapped box holds; the make button counter is refreshed
		// through the onItemdeleted listener set in initView.
		chooseListView.deleteResource(position);	
	}
	/**
	 * 跳转到VideoCutActivity 或 PhotoCutActivity 进行裁剪
	 * @param position
	 */
	private void intentToImageOrVideoCutActivity(int position) {
		// Every box except the last box of a video template is a photo box. Its index goes to
		// PhotoCutActivity as "imageIndex", and empty boxes do not open a cut screen.
		if (!CinemaResources.getCurTemplate().hasVideo() 
				|| position != (sourcesNum - 1)) {
				//图片路径为空时不跳转
				if (!TextUtils.isEmpty((CinemaResources.images[position].getPath()))) {
					Intent intent = new Intent(this, PhotoCutActivity.class);
					intent.putExtra("imageIndex", position);
					startActivityForResult(intent, REQUEST_TO_PHOTO_CUT);
				}
		} else {
			//视频路径为空时不跳转
			if(!TextUtils.isEmpty(CinemaResources.videoInfo.getPath())){
				Intent intent = new Intent(this, VideoCutActivity.class);
				startActivityForResult(intent, REQUEST_TO_VIDEO_CUT);
			}			
		}
	}
	
	/**
	 * 取消选择列表的拖动，交给ChooseListView来做。
	 */
	private void cancelDrag() {
		chooseListView.dragCancel();
	}
	/**
	 * 取消两个AsyncTask执行的异步事件
	 */
	private void cancelAllTask() {
	    // Cancels the progress dialog, both tasks and any running ffmpeg job. References are
	    // cleared so the next start creates fresh tasks.
	    ProgressHelper.getInstance().cancel(this);
		if(checkAndPostProcessTask != null) {
			checkAndPostProcessTask.cancel(true);
			checkAndPostProcessTask = null;
		}
		if(readAllMediaTask != null) {
			readAllMediaTask.cancel(true);
			readAllMediaTask = null;
		}
		FfmpegUtil.stop();
	}
	@Override
	protected void onStart() {
		// Checked before super.onStart: home_pressed 0 redirects to MicrofilmMakingActivity and 2
		// to RecordMusicActivity; any other value stays on this screen.
		if (BuzzApplication.home_pressed == 0) {
			startActivity(new Intent(this, MicrofilmMakingActivity.class));
		}else if (BuzzApplication.home_pressed == 2) {
			startActivity(new Intent(this, RecordMusicActivity.class));
		}
		super.onStart();
		
	}
	
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		cancelDrag();
		// Leaving the screen aborts loading and processing, so CheckAndPostProcessTask never
		// reaches onPostExecute if the user switches away mid-run.
		cancelAllTask();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	/**
	 *    把选中的图片处理成不超过480的正方形图片，并裁剪视频，完成后进入MicrofilmMakingActivity。
	 */

	private class CheckAndPostProcessTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The progress dialog is shown on the UI thread before the work starts and is closed in
		 * onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			/**
			 * 异步函数添加显示
			 */
			ProgressHelper.getInstance().show(PhotosVideoSelectionActivity.this, 
					getString(R.string.cinema_resources_processing));
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Any exception from checkAndPostProcess becomes a false result, which onPostExecute
			// reports with a toast instead of moving on.
			try {
				checkAndPostProcess();
			} catch (Exception e) {
				Log.e(TAG, "Exception when excute asyntask checkAndPostProcess()",e);
				return false;
			}
			return true;
		}

		/**
		 * 处理成功后，通过 Intent启动 MicrofilmMakingActivity页面
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				ProgressHelper.getInstance().cancel(PhotosVideoSelectionActivity.this);
				// Only on success is the default music picked and the editing screen started.
				if (result) {
					CinemaResources.selectDefaultMusic(PhotosVideoSelectionActivity.this);
					Intent intent = new Intent(PhotosVideoSelectionActivity.this, MicrofilmMakingActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(PhotosVideoSelectionActivity.this, 
							getString(R.string.cinema_resources_process_failed), 
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception when excute asyntask checkAndPostProcess()",e);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 异步读取本地存储设备的全部图片列表/视频列表
	 * 通过 ContentResolver 来读取系统媒体库。
	 */
	private class ReadAllMediaTask extends AsyncTask<Boolean, Void, AlbumInfo> {
		/**
		 * Set by the constructor and used in every step. The Boolean passed to execute is not
		 * read.
		 */
		private boolean showPhotos = true;
		
		public ReadAllMediaTask(boolean showPhotos) {
			this.showPhotos = showPhotos;
		}
		
		@Override
		protected void onPreExecute() {
			if (showPhotos) {
				ProgressHelper.getInstance().show(PhotosVideoSelectionActivity.this,
						getResources().getString(R.string.photos_loading));
			} else {
				ProgressHelper.getInstance().show(PhotosVideoSelectionActivity.this,
						getResources().getString(R.string.videos_loading));
			}
		}
		
		@Override
		protected AlbumInfo doInBackground(Boolean... showPhotos) {
			AlbumInfo albumInfo = new AlbumInfo();
			try {
				/**
				 * 获取全部图片 Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				 * 获取视频Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				 * 
				 */
				Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				// The image column names are also used for the video URI, and the rows are sorted
				// by DATE_MODIFIED.
				String[] projection = { 
						MediaStore.Images.Media.DATA, 
						MediaStore.Images.Media._ID, 
				};

				if (!this.showPhotos) {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				ContentResolver resolver = getContentResolver();
				Cursor cursor = resolver.query(uri, // 查询的目标
				projection, // 查询的列
				null, // select语句where中的约束条件
				null, // where中约束条件的参数
				MediaStore.Images.Media.DATE_MODIFIED);
				/**
				 * 读取到结果列表 List<PhotoInfo> list 放入
				 * albumInfo ，返回给函数 onPostExecute（AlbumInfo）
				 */
				List<PhotoInfo> list = new ArrayList<PhotoInfo>();

				while (cursor.moveToNext()) {
					int photoIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int photoPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

					int photo_id = cursor.getInt(photoIdIndex);

					// 取出文件绝对路径
					String image_path = cursor.getString(photoPathIndex);

					if (FileUtil.isFileExistsReally(image_path)) {
						ThumbnailsUtil.put(photo_id, "file://" + image_path);
						PhotoInfo photoInfo = new PhotoInfo();
						photoInfo.setImage_id(photo_id);
						photoInfo.setPath_file("file://" + image_path);
						photoInfo.setPath_absolute(image_path);
						list.add(photoInfo);
					}
				}
				if (cursor != null) {
					cursor.close();
				}

				albumInfo.setList(list);

				if (this.showPhotos) {
					albumInfo.setName_album(getResources().getString(R.string.all_photos));
				} else {
					albumInfo.setName_album(getResources().getString(R.string.all_videos));
				}
			} catch (Exception e) {
				Log.e(TAG, "ReadAllMediaTask doInBackground error", e);
			}
			return albumInfo;
		}
		
		@Override
		protected void onPostExecute(AlbumInfo albumInfo) {
			try {
				// showList sets curFragment to the new grid, and the cast below caches it. The
				// cast holds only if the current box still matches the mode the task started in,
				// because showList picks the grid type from toChooseVideo.
				showList(albumInfo);
				if (showPhotos) {
					allPhotosFragment = (PhotosAlbumGridFragment) curFragment;
				} else {
					allVideosFragment = (VideoGridFragment) curFragment;
				}

				ProgressHelper.getInstance().cancel(PhotosVideoSelectionActivity.this);
			} catch (Exception e) {
				Log.e(TAG, "ReadAllMediaTask onPostExecute error", e);
			}
		}
	}

}
