/*
 * Shows a looping carousel of banner images with indicator dots beneath it. setBanners builds one
 * ImageView per TopNewsBean and loads each image asynchronously. Only after every load has
 * finished does it attach or refresh the adapter, and that refresh starts the auto-scroll timer.
 * The adapter exposes many pages and maps each page to a view by modulo, so scrolling appears
 * endless. onPageSelected keeps the dots in step and re-arms the timer, and a reflected
 * FixedSpeedScroller sets how long each scroll takes.
 */
package cn.com.norvivel.buzz.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.PixelUtil;
import cn.com.norvivel.buzz.entity.TopNewsBean;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;
import cn.com.norvivel.buzz.utils.CommonUtils;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BannerPager extends RelativeLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * Posts the autoScroll ticks on the looper of the thread that built the view.
	 */
	private Handler mHandler = new Handler();
	// banners
	private ViewPager viewPager;
	/**
	 * Created on the first complete image load and reused by later setBanners calls, so
	 * scrollToPager can't run before then.
	 */
	private BannerAdapter bannerAdapter;
	// 用来存储ViewPager的子view
	private List<ImageView> bannerViews;
	/**
	 * Page index in the adapter, from 0 to 299, not a banner index; the banner index is
	 * curPosition % bannersCount.
	 */
	private int curPosition;
	// 点点图
	private LinearLayout dotLayout;
	// banner个数
	private int bannersCount;
	// 自动滚动轮播间隔
	private int autoScrollInterval = 3000;
	// 自动滚动是否可用
	private boolean autoScrollAble = true;
	// 图片滚动速度
	private int duration = 800;
	// 已加载完毕的图片数量
	private volatile int loadedCount;
	/**
	 * Created by the first setDuration(ViewPager, int) call and placed into the pager once.
	 */
	private FixedSpeedScroller mFixedSpeedScroller;
	/**
	 * Each tick advances one page and wraps past the last page, e.g. curPosition 299 gives 300 >
	 * 299, so it goes to 0. The configured duration applies to this scroll, and 150 ms applies to
	 * scrolls started later, such as finger swipes.
	 */
	private Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			setDuration(viewPager, duration);
			// While a finger is down this tick does nothing and posts nothing. The loop resumes
			// only when a later page selection or adapter refresh calls autoScroll() again.
			if (autoScrollAble) {
				int toPos = curPosition + 1;
				toPos = toPos > (bannerAdapter.getCount() - 1) ? 0 : toPos;
				scrollToPager(toPos);
			}
			setDuration(viewPager, 150);
		}
	};
	
	public BannerPager(Context context) {
		this(context, null);
	}

	public BannerPager(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The other constructors all delegate here; the layout is inflated straight into this
	 * RelativeLayout.
	 */
	public BannerPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateView(context);
	}

	private void inflateView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.banner_pager, this);
		viewPager = (ViewPager) v.findViewById(R.id.viewpager);
		initViewPager();
		dotLayout = (LinearLayout) v.findViewById(R.id.ll_point);
	}

	/**
	 * Height becomes width times the ratio.
	 */
	public void resize(float widthHeightRatio) {
		resize(viewPager, widthHeightRatio);
	}

	/**
	 * bannersCount keeps the real number of banners, e.g. 2, even when the view list is doubled to
	 * 4. The dots and the modulo in the page callbacks rely on this.
	 */
	public void setBanners(TopNewsBean... banners) {
		bannersCount = banners.length;
		initBannerViews(banners);
		initDotLayout();
	}

	/**
	 * @param view
	 * @param ratio: 高度与宽度之比
	 */
	private void resize(View view, float ratio) {
		// Before layout getWidth() is 0, so the display width is used instead. For example, width
		// 1080 and ratio 0.5 give 1080 by 540.
		WindowManager win = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int width = getWidth();
		width = width <= 0 ? win.getDefaultDisplay().getWidth() : width;
		Log.d("tag", "resize banner: width = " + width + ",height = " + (int)(width * ratio));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, (int)(width * ratio));
		view.setLayoutParams(params);
	}
	
	/**
	 * The list is cleared and refilled on each call, and views from the previous call are dropped.
	 */
	private void initBannerViews(TopNewsBean... banners) {
		if (bannerViews == null) {
			bannerViews = new ArrayList<ImageView>();
		}
		bannerViews.clear();
		for (final TopNewsBean banner : banners) {
			bannerViews.add(getBannerView(banner));
		}
		// 只有2个图片时再添加一遍，以便循环滚动
		if (banners.length == 2) {
			// With only two views, the pager's default window of the current page plus one page
			// each side would need a view twice, e.g. pages 4,5,6 map to A,B,A. With A,B,A,B those
			// pages map to 0,1,2, three distinct views.
			bannerViews.add(getBannerView(banners[0]));
			bannerViews.add(getBannerView(banners[1]));
		}

		// The callbacks below each add one to this count, and the adapter is refreshed when it
		// reaches bannerViews.size(), which is 4 for two banners.
		loadedCount = 0;
		for (final ImageView bannerView : bannerViews) {
			// The URL comes from the bean kept as the view's plain tag; the adapter uses a keyed
			// tag, so it doesn't overwrite that bean.
			ImageLoader.getInstance().displayImage(
					((TopNewsBean) bannerView.getTag()).getImagePath(),
					bannerView, 
					UniversalImageLoadTool.optionsWithCacheOnDisc,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// A failed load shows the placeholder but still counts, so one bad URL
							// doesn't hold back the carousel.
							bannerView.setImageResource(R.drawable.noimage_route);
							checkImageAllLoaded(++loadedCount);

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if (loadedImage == null)
								bannerView.setImageResource(R.drawable.noimage_route);
							else
								bannerView.setImageBitmap(loadedImage);
							checkImageAllLoaded(++loadedCount);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							bannerView.setImageResource(R.drawable.noimage_route);
							checkImageAllLoaded(++loadedCount);
						}

						// The parameter hides the field. With zero banners no callback fires, so
						// the adapter is never set up.
						private void checkImageAllLoaded(int loadedCount) {
							if (loadedCount == bannerViews.size()) {
								// View.post runs the adapter work on the UI thread whatever thread
								// the loader used for the callback. The adapter is created once;
								// later calls only notify it, and through the override that
								// restarts the timer.
								post(new Runnable() {
									@Override
									public void run() {
										if(bannerAdapter == null){
											bannerAdapter = new BannerAdapter();
											viewPager.setAdapter(bannerAdapter);
										}
										bannerAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					});
		}
	}

	/**
	 * The bean is stored as the view's tag, and the image load above reads it from there.
	 */
	private ImageView getBannerView(final TopNewsBean banner) {
		ImageView iv = new ImageView(getContext());
		ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		iv.setLayoutParams(mParams);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The event label has the form title_yearmonth_vversionName.
				String label = banner.getTitle() + "_" + CommonUtils.getCurrentTime("yyyyMM") + "_v" + CommonUtils.getVersionName(getContext());
				StatService.onEvent(getContext(), "OpenActivityBanner", label);
				Log.d("baidu_stat", "StatService.onEvent: eventId = OpenActivityBanner,label = " + label);
				// Banners with an empty URL only record the event.
				if(!TextUtils.isEmpty(banner.getUrl())){
					Uri uri = Uri.parse(banner.getUrl());
					Intent intent =new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					getContext().startActivity(intent);
				}
			}
		});
		iv.setTag(banner);
		return iv;
	}

	class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// A single view gets exactly one page with no looping. Two or more views get a fixed
			// 300 pages, and a null view list gives 0.
			return bannerViews != null ? (bannerViews.size() == 1 ? 1
					: 300) : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// For example, with 3 views page 7 shows view 7 % 3 = 1.
			ImageView view = bannerViews.get(position % bannerViews.size());
			// With three banners a backward swipe asks for the view still shown at the far end of
			// the cached window: it moves here, tagged with this position, so that end's
			// destroyItem leaves it.
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			// Records which page owns the view now; destroyItem checks this before removing it.
			view.setTag(R.id.viewpager, position);
			// A failed addView is only logged, and the view is still returned as the page key.
			try {
				container.addView(view);
			} catch (Exception e) {
				Log.e("tag", "Exception when viewpager.instantiateItem(" + position + ")", e);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Compares values, not boxed identity. A view that was re-tagged by a newer page stays
			// in the container.
			if (Integer.valueOf(position).equals(((View) object).getTag(R.id.viewpager))) {
				container.removeView((View) object);
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// New banners are new views, so every page is built again.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page key is its ImageView.
			return view == object;
		}

		/**
		 * Every refresh, including the first after images load, re-arms the auto-scroll timer.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			autoScroll();
		}
	}

	private void initViewPager() {
		viewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				autoScrollAble = false;
				// Auto-scroll is paused while a finger is down and re-enabled on ACTION_UP or ACTION_CANCEL.
				// Returning false lets the ViewPager still handle the swipe.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
						|| (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
					autoScrollAble = true;
				}
				return false;
			}
		});

		// Page selections reach onPageSelected, which syncs the dots and curPosition.
		viewPager.setOnPageChangeListener(this);
		// 设置图片滚动速度
		setDuration(viewPager, duration);
	}

	/**
	 * 底部点点
	 */
	private void initDotLayout() {
		// One dot per real banner, not per view, each 15dp square with 3dp horizontal padding. The
		// first dot starts selected, and tapping a dot goes to onClick.
		dotLayout.removeAllViews();
		int space = PixelUtil.dip2px(getContext(), 15f);
		int ppadding = PixelUtil.dip2px(getContext(), 3f);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(space, space);
		for (int i = 0; i < bannersCount; ++i) {
			ImageView iv = new ImageView(getContext());
			iv.setLayoutParams(params);
			iv.setPadding(ppadding, 0, ppadding, 0);

			if (i == 0) {
				iv.setImageResource(R.drawable.ic_tiny_dot_selected);// 设置被选中状态
			} else {
				iv.setImageResource(R.drawable.ic_tiny_dot_normal);// 设置未选中状态
			}
			iv.setOnClickListener(this);
			dotLayout.addView(iv);
		}

	}

	/**
	 * Clamps to 0..getCount()-1, e.g. 305 becomes 299, and skips the call when already on that
	 * page.
	 */
	public void scrollToPager(int index) {
		index = index < 0 ? 0 : index;
		index = index >= bannerAdapter.getCount() ? (bannerAdapter.getCount() - 1)
				: index;
		if (index != curPosition) {
			viewPager.setCurrentItem(index);
		}
	}

	/**
	 * 自动滚动
	 */
	private void autoScroll() {
		// Removing first keeps at most one pending tick, so each page change restarts the full
		// interval.
		mHandler.removeCallbacks(autoScroll);
		mHandler.postDelayed(autoScroll, autoScrollInterval);
	}

	/**
	 * 设置当前点
	 * 
	 * @param index
	 */
	private void setCurDot(int index) {
		// The old dot comes from curPosition before it is updated, so callers must call this
		// before changing curPosition. For example, with 3 banners and curPosition 5, the old dot
		// is 2.
		index = index < 0 ? 0 : index;
		index = index >= bannersCount ? bannersCount - 1 : index;
		final int oldIndex = curPosition % bannersCount;
		if (index != oldIndex) {
			((ImageView) dotLayout.getChildAt(oldIndex))
					.setImageResource(R.drawable.ic_tiny_dot_normal);// 设置未选中状态
			((ImageView) dotLayout.getChildAt(index))
					.setImageResource(R.drawable.ic_tiny_dot_selected);// 设置被选中状态
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Uses bannersCount, not the view count: with two banners doubled to 4 views, page 6 shows
		// view 2, which is banner 0, and lights dot 6 % 2 = 0.
		setCurDot(position % bannersCount);
		// Must follow setCurDot, which reads the previous position.
		curPosition = position;
		autoScroll();
	}

	@Override
	public void onClick(View v) {
		// Jumps relative to the current page so the pager stays near where it is. For example,
		// with 3 banners, curPosition 7 (dot 1) and a tap on dot 2, the target is page 8.
		final int oldIndex = curPosition % bannersCount;
		final int toIndex = dotLayout.indexOfChild(v);
		if (oldIndex != toIndex) {
			setCurDot(toIndex);
			scrollToPager(curPosition + toIndex - oldIndex);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Drops the pending tick so it doesn't fire on a detached view.
		mHandler.removeCallbacks(autoScroll);
	}

	public int getAutoScrollInterval() {
		return autoScrollInterval;
	}

	/**
	 * @param autoScrollInterval
	 *            自动滚动轮播间隔（毫秒）
	 */
	public void setAutoScrollInterval(int autoScrollInterval) {
		// Negative values become 0, so the next tick is posted with no delay.
		this.autoScrollInterval = autoScrollInterval < 0 ? 0
				: autoScrollInterval;
	}

	public boolean isAutoScrollAble() {
		return autoScrollAble;
	}

	/**
	 * The touch listener overwrites this on every touch, setting false on down and true on up or
	 * cancel.
	 */
	public void setAutoScrollAble(boolean autoScrollAble) {
		this.autoScrollAble = autoScrollAble;
	}
	
	/**
	 * 设置图片自动滚动的速度(毫秒)，会在下次图片滚动时生效
	 * @param duration
	 */
	public void setDuration(int duration) {
		// Only stored here; the next autoScroll tick passes it to the scroller.
		this.duration = duration;
	}
	
	/**
	 * 设置图片自动滚动的速度(毫秒)，立即生效
	 * @param viewpager
	 * @param duration
	 */
	private void setDuration(ViewPager viewpager, int duration){
		// On the first call, ViewPager's private mScroller field is replaced by reflection. If
		// that fails, the error is logged and the pager keeps its own scroller, so durations set
		// here have no effect on it.
		if (mFixedSpeedScroller == null) {
			mFixedSpeedScroller = new FixedSpeedScroller(getContext(), new AccelerateInterpolator());
			try {
				Field mScroller = ViewPager.class.getDeclaredField("mScroller");
				mScroller.setAccessible(true);
				mScroller.set(viewpager, mFixedSpeedScroller);
				mScroller.setAccessible(false);
			} catch (NoSuchFieldException e) {
				Log.e("tag", "field mScroller not found in the ViewPager class!", e);
			} catch (IllegalAccessException e) {
				Log.e("tag", "field mScroller cannot access in the ViewPager class!", e);
			}
		}
		mFixedSpeedScroller.setmDuration(duration);
	}
	
	/**
	 * 调整ViewPager滚动时间用，通过 反射，访问 ViewPager的 mScroller
	 * 
	 */
	public class FixedSpeedScroller extends Scroller {
		/**
		 * Replaced by the first setDuration(ViewPager, int) call before any scroll uses it.
		 */
		private int mDuration = 1500;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		public void setmDuration(int time) {
			// Negative times are clamped to 0.
			mDuration = time < 0 ? 0 : time;
		}

		public int getmDuration() {
			return mDuration;
		}

	}
}
