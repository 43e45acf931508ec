/*
 * Lists MicroFilm entries with a cover image, description, time and buttons for play, full screen
 * and share, playing at most one video inline at a time. The shared state is currentIndex (the row
 * that owns playback), isPlaying and isPaused, cposition (the saved playback position) and a
 * single mVideoView taken from the row being played. Tapping play sets currentIndex and redraws
 * the list. getView then hides that row's cover, stops any earlier view, loads the URI, and
 * onPrepared starts playback and seeks to cposition. Touching the video pauses it and saves the
 * position; completion, stopVideoPlay and listScroll (when the playing row scrolls out of view)
 * reset everything to the idle state.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.activity.CinemaSaveShareActivity;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.widgets.MyVideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class MVBaseAdapter extends BaseAdapter {

	private List<MicroFilm> datas = new ArrayList<MicroFilm>();
	private int current = -1;
	private int cposition;
	/**
	 * -1 means no row is playing; it is compared against each row's position in getView.
	 */
	private int currentIndex = -1;
	private boolean isPaused = false;
	private boolean isPlaying = false;
	private int videoViewWidth;
	private LayoutInflater mInflater;
	private Context context;
	private MyVideoView mVideoView;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	public MVBaseAdapter(Context context, List<MicroFilm> datas) {
		this.mInflater = LayoutInflater.from(context);
		this.datas = datas;
		this.context = context;
		// The context must be a FragmentActivity because of the cast below; the width is used to
		// size every video box.
		DisplayMetrics dm = new DisplayMetrics();
		((FragmentActivity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// The box is 20px narrower than the screen and is given a 4:3 height below: on a 1080px
		// screen it is 1060 wide and 1060 * 3 / 4 = 795 high.
		videoViewWidth = dm.widthPixels - 20;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(0)
				.showImageOnFail(android.R.color.white)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.considerExifParams(true).build();
	}

	public void setData(List<MicroFilm> datas) {
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return this.datas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_page_mv_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_mv_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_mv_time);
			holder.image = (ImageView) convertView.findViewById(R.id.iv_mv);
			holder.iv_share = (ImageView) convertView.findViewById(R.id.iv_share);
			holder.videoViewParent = (RelativeLayout) convertView.findViewById(R.id.rl_mv);
			holder.play = (Button) convertView.findViewById(R.id.btn_movie_play);
			holder.fullScreen = (ImageView) convertView.findViewById(R.id.iv_big);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams params = holder.videoViewParent
				.getLayoutParams();
		params.width = videoViewWidth;
		params.height = videoViewWidth * 3 / 4;
		holder.videoViewParent.setLayoutParams(params);

		final MicroFilm data = datas.get(position);
		// The cover and play button are made visible first, since a recycled view may have had
		// them hidden by an earlier playing row.
		holder.image.setVisibility(View.VISIBLE);
		holder.play.setVisibility(View.VISIBLE);
		holder.name.setText(data.getDescription());
		// updateTime must be a numeric string, otherwise Long.valueOf throws
		// NumberFormatException.
		holder.time.setText(CommonUtils.timeStampToDateStr(
				Long.valueOf(data.getUpdateTime()), "yyyy-MM-dd HH:mm"));

		imageLoader.displayImage(data.getCoverUri(), holder.image, options,
				null);

		final String video_url = data.getVideoUri();
		if (this.currentIndex != position) {
			holder.image.setVisibility(View.VISIBLE);
			holder.play.setVisibility(View.VISIBLE);
		} else {
			holder.play.setVisibility(View.INVISIBLE);
			holder.image.setVisibility(View.INVISIBLE);
			// Stops the previously taken video view before this row's view is taken, so that only
			// one view ever holds playback.
			if (isPlaying || current == -1) {
				if (mVideoView != null) {
					mVideoView.setVisibility(View.GONE);
					mVideoView.stopPlayback();
				}
			}

			// The VideoView inside this row's layout becomes the adapter's shared player.
			mVideoView = (MyVideoView) convertView
					.findViewById(R.id.vv_my_movie);
			this.mVideoView.setVisibility(View.VISIBLE);
			this.mVideoView.requestFocus();

			if (current > 0 && isPaused) {
				mVideoView.start();
				isPaused = false;
				isPlaying = true;
				currentIndex = position;
				current = -1;
				dataChanged();
			} else {
				// Setting the URI starts preparation; playback itself begins in onPrepared, which
				// seeks to cposition, so after a pause followed by play the video resumes from the
				// saved point.
				mVideoView.setVideoURI(Uri.parse(video_url));
				isPaused = false;
				isPlaying = true;
			}

			// 视频播放完成后图像恢复，循环到第一帧
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					if (null != mVideoView) {
						mVideoView.seekTo(0);
						mVideoView.stopPlayback();
						currentIndex = -1;
						cposition = 0;
						isPaused = false;
						isPlaying = false;
						dataChanged();
					}
				}
			});
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// cposition is 0 for a fresh start, or the position saved by a touch or a
					// full-screen press.
					if (currentIndex != -1 || isPlaying || isPaused) {
						mVideoView.start();
						mVideoView.seekTo(MVBaseAdapter.this.cposition);
					}
				}
			});

			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mVideoView != null && mVideoView.isPlaying()) {
						mVideoView.pause();
						MVBaseAdapter.this.cposition = mVideoView
								.getCurrentPosition();
						isPaused = true;
						isPlaying = false;
						holder.play.setVisibility(View.VISIBLE);
					}

					// Returning false lets the touch continue to the view's normal handling after
					// the pause.
					return false;
				}
			});
		}

		holder.fullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The inline video is paused and its position saved before the external player
				// opens, and the row goes back to its cover.
				if (isPlaying) {
					mVideoView.pause();
					MVBaseAdapter.this.cposition = mVideoView.getCurrentPosition();
					isPaused = true;
					isPlaying = false;
					currentIndex = -1; // the refresh shows the cover and play; play goes on from cposition
					dataChanged();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String type = "video/*";
				Uri uri = Uri.parse(datas.get(position).getVideoUri());
				intent.setDataAndType(uri, type);
				context.startActivity(intent);
			}
		});

		holder.play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The redraw this triggers makes getView take the playback branch for this row.
				currentIndex = position;
				current = -1;
				dataChanged();
			}
		});
		
		holder.iv_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						CinemaSaveShareActivity.class);
				// 传递参数
				intent.putExtra("microfilm", data);
				context.startActivity(intent);
				
			}
		});

		return convertView;
	}

	public class ViewHolder {
		public TextView name;
		public TextView time;
		public ImageView image;
		public ImageView iv_share;
		public ImageView fullScreen;
		public RelativeLayout videoViewParent;
		public Button play;
	}

	/**
	 * Does nothing if no row has ever been played; otherwise it rewinds, stops and clears all
	 * playback state, then redraws so the cover returns.
	 */
	public void stopVideoPlay() {
		if (null != mVideoView) {
			mVideoView.seekTo(0);
			mVideoView.stopPlayback();
			cposition = 0;
			currentIndex = -1;
			isPaused = false;
			isPlaying = false;
			dataChanged();
		}
	}

	public void listScroll(int firstVisibleItem, int lastVisiblePosition) {
		// With currentIndex 5 and rows 0 to 3 visible while playing, the video is stopped; a
		// paused video is left alone, since isPlaying is false.
		if ((currentIndex < firstVisibleItem || currentIndex > lastVisiblePosition)
				&& isPlaying) {
			stopVideoPlay();
		}
	}

	/**
	 * Public wrapper the callbacks use to redraw every row after the playback state changes.
	 */
	public void dataChanged() {
		notifyDataSetChanged();
	}
}
