/*
 * Runs a draggable horizontal strip of media slots for a template; when hasVideo is set, the last
 * slot is reserved for a video. init builds sourcesNum slots and fills them from CinemaResources,
 * and setImage always writes into the slot at curPosition. Callers therefore select a slot, by tap
 * or setCurPosition, before calling setImage. Each slot's ViewHolder stores the slot index in the
 * tags of its views, and drags rewrite those tags. saveAllSourcePaths writes every slot's path
 * back to CinemaResources by that index.
 */
package cn.com.norvivel.buzz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.cinema.utils.MediaMetadataUtil;
import cn.com.norvivel.buzz.entity.VideoInfo;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.ThumbnailsUtil;

/**
 * 选择列表
 */
public class ChooseListView extends DraggableHorizonLinearLayout {
	/**
	 * The selected slot, marked by its visible stroke, and the target of setImage.
	 */
	private int curPosition = 0;
	/**
	 * Counts filled slots of any kind, while curSelectedPhotosNum below counts filled photo slots
	 * only.
	 */
	private int curSelectedNum = 0;
	private int curSelectedPhotosNum = 0;
	//是否有视频
	private boolean hasVideo = true;
	/**
	 * -1 when the video was set by path only or the slot was cleared.
	 */
	private int videoId = -1;
	/**
	 * The video slot, when present, is index sourcesNum - 1.
	 */
	private int sourcesNum;
	private OnItemdeletedListener onItemdeletedListener;
	private VideoIvClickListener videoIvClickListener;

	public ChooseListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public void setVideoIvClickListener(VideoIvClickListener videoIvClickListener) {
		this.videoIvClickListener = videoIvClickListener;
	}

	public void setOnItemdeletedListener(OnItemdeletedListener onItemdeletedListener) {
		this.onItemdeletedListener = onItemdeletedListener;
	}

	public int getCurPosition() {
		return curPosition;
	}

	public int getCurSelectedNum() {
		return curSelectedNum;
	}

	public int getCurSelectedPhotosNum(){
		return curSelectedPhotosNum;
	}

	/**
	 * Listeners are installed and children rebuilt before initImages, because setImage looks up
	 * slots by child index. curPosition is left at 0 by initImages.
	 */
	public void init(int num,boolean hasVideo) {
		curSelectedNum = 0;
		curSelectedPhotosNum = 0;
		sourcesNum = num;
		this.hasVideo = hasVideo;
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Uses the slot index kept in the stroke tag, which onRearrange updates.
					setCurPosition((Integer)((ViewHolder)view.getTag()).strokeView.getTag());
				}
		    });
		setOnRearrangeListener(new OnRearrangeListener() {
			@Override
			public void onRearrange(View v, int newPosition) {
				// After a drag, all three tags get the new index, and the selection follows the
				// moved slot.
				ViewHolder vh = (ViewHolder) v.getTag();
				int index = (Integer) vh.strokeView.getTag();
				if (index == curPosition) {
					curPosition = newPosition;
				}
				vh.delBtn.setTag(newPosition);
				vh.imageView.setTag(newPosition);
				vh.strokeView.setTag(newPosition);
				// The last slot's path is copied into images only when the current template has no
				// video.
				if (newPosition < sourcesNum - 1 || !CinemaResources.getCurTemplate().hasVideo()) {
					CinemaResources.images[newPosition].setPath(vh.filePath);
				}
			}
		});
		// Clears earlier slots so a repeated init doesn't stack them.
		removeAllViews();
		for (int i = 0; i < num; i++) {
			View v = LayoutInflater.from(getContext()).inflate(
					R.layout.photos_video_selection_listitem_layout, this, false);
			ViewHolder vh = new ViewHolder();
			vh.imageView = (ImageView) v.findViewById(R.id.photos_video_selection_itemIv);
			vh.imageView.setTag(i);
			vh.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			vh.delBtn = (Button) v.findViewById(R.id.photos_video_selection_itemDelBtn);
			vh.delBtn.setTag(i);
			vh.delBtn.setOnClickListener(clickListener);
			vh.strokeView = (ImageView) v.findViewById(R.id.photos_video_selection_item_stroke);
			vh.strokeView.setTag(i);
			// Only slot 0 starts with a stroke, to match curPosition ending at 0.
			if(i == 0){
				vh.strokeView.setVisibility(View.VISIBLE);
			}
			if(hasVideo && i == num - 1){
				vh.imageView.setBackgroundResource(R.drawable.photos_video_selection_novideo_bg);
			}
			v.setTag(vh);
			addView(v);
		}
		initImages();
	}
	
	/**
	 * curPosition is moved to each slot in turn because setImage writes there, then reset to 0. A
	 * slot with an empty path and id -1 stays empty.
	 */
	public void initImages(){
		for (int i = 0; i < sourcesNum; i++) {
			curPosition = i;
			if(hasVideo && i == sourcesNum - 1){
				setImage(CinemaResources.videoInfo.getVideoId(), CinemaResources.videoInfo.getPath());
			}else{
				setImage(-1, CinemaResources.images[i].getPath());
			}
		}
		curPosition = 0;
	}
	
	/**
	 * Children are visited in on-screen order, and each is written back under its tagged index. An
	 * empty slot writes a null path.
	 */
	public void saveAllSourcePaths(){
		for (int i = 0; i < getChildCount(); i++) {
			ViewHolder vh = (ViewHolder) getChildAt(i).getTag();
			int index = (Integer) vh.delBtn.getTag();
			// The video's metadata is read again only when the file exists.
			if(index == sourcesNum - 1 && hasVideo){
				CinemaResources.videoInfo.setVideoId(videoId);
				CinemaResources.videoInfo.setPath(vh.filePath);
				if(FileUtil.isFileExistsReally(vh.filePath)){
					CinemaResources.videoInfo.setHeight(MediaMetadataUtil.getHeight(vh.filePath));
					CinemaResources.videoInfo.setWidth(MediaMetadataUtil.getWidth(vh.filePath));
					CinemaResources.videoInfo.setLength(MediaMetadataUtil.getDuration(vh.filePath));
				}
			}else{
				CinemaResources.images[index].setPath(vh.filePath);
			}
		}
	}
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.photos_video_selection_itemDelBtn:
				// The delete button's tag holds the slot index.
				int position = (Integer) v.getTag();
				deleteResource(position);
				break;
			default:
				break;
			}

		}
	};

	public void setImage(int id, String filePath) {
		// Nothing to show only when both the path is empty and the id is -1.
		if(TextUtils.isEmpty(filePath) && id == -1){
			return;
		}
		
		String imagePath = filePath;
		ViewHolder vh = this.getViewHolder(curPosition);
		Bitmap b = null;
		if(hasVideo && curPosition == sourcesNum - 1){//set video
			// A MediaStore id gives a stored thumbnail; otherwise the thumbnail is decoded from
			// the file path.
			if(id >= 0){
				videoId = id;
				CinemaResources.videoInfo.setVideoId(id);
				b = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), id, 
						MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}else{
				videoId = -1;
				CinemaResources.videoInfo.setVideoId(-1);
				b = ThumbnailUtils.createVideoThumbnail(imagePath, MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			CinemaResources.videoInfo.setPath(imagePath);
			// Size and length are read only for a file that exists.
			if(FileUtil.isFileExistsReally(imagePath)){
				CinemaResources.videoInfo.setHeight(MediaMetadataUtil.getHeight(imagePath));
				CinemaResources.videoInfo.setWidth(MediaMetadataUtil.getWidth(imagePath));
				CinemaResources.videoInfo.setLength(MediaMetadataUtil.getDuration(imagePath));
			}
		}else{//set image
			// 先尝试缩略图，失败再解码原图
			b = BitmapFactory.decodeFile(ThumbnailsUtil.MapgetHashValue(id,"file://"+imagePath));
			if(b == null){
				b = BitmapUtil.decodeSampleBitmap(imagePath, 300, 300);
			}
			
			//保存原图路径
			CinemaResources.images[curPosition].setId(id);
			CinemaResources.images[curPosition].setPath(imagePath);
			// Only a slot that was empty adds a photo, so replacing an image doesn't count it
			// twice.
			if(vh.imageView.getDrawable() == null){
				curSelectedPhotosNum++;
			}
		}
		// Must run before the bitmap is set below; afterwards the drawable is never null.
		if (vh.imageView.getDrawable() == null) {
			curSelectedNum++;
		}
		// The placeholder still counts as filled, and deleteResource treats it as a filled slot.
		if(b == null){
			vh.imageView.setImageResource(R.drawable.noimage_route);
		} else {
			vh.imageView.setImageBitmap(b);
		}
		vh.filePath = imagePath;//保存原图路径
		vh.delBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Re-selecting the same slot does nothing. videoIvClickListener must be set before the
	 * selection changes, and the callback depends on whether the new slot is the video slot.
	 */
	public void setCurPosition(int position) {
		if (curPosition != position) {
			getViewHolder(curPosition).strokeView.setVisibility(View.INVISIBLE);
			curPosition = position;
			getViewHolder(curPosition).strokeView.setVisibility(View.VISIBLE);
			if(hasVideo && curPosition == sourcesNum - 1){
				videoIvClickListener.onVideoIvClick();
			}else{
				videoIvClickListener.onPhotoIvClick();
			}
		}
	}
	
	/**
	 * Returns null for an index with no child or no holder.
	 */
	private ViewHolder getViewHolder(int position){
		View view = getChildAt(position);
		if (view != null) {
			ViewHolder vh = (ViewHolder) view.getTag();
			if (vh != null) {
				return vh;
			}
		}
		return null;
	}

	/**
	 * Acts only on a filled slot within range. Clearing the video slot replaces
	 * CinemaResources.videoInfo with a new VideoInfo, and clearing a photo slot clears its path
	 * and text.
	 */
	public void deleteResource(int position) {
		if(position >= 0 && position < sourcesNum) {
			ViewHolder vh = this.getViewHolder(position);
			if(vh != null && vh.imageView.getDrawable() != null){
				vh.imageView.setImageDrawable(null);
				vh.filePath = null;
				vh.delBtn.setVisibility(View.INVISIBLE);
				if(hasVideo && position == sourcesNum - 1){
					CinemaResources.videoInfo = new VideoInfo();
					videoId = -1;
				}else{
					CinemaResources.images[position].setPath(null);
					CinemaResources.images[position].setText(null);
				}
				curSelectedNum--;
				// The photo count drops unless the slot's tagged index is the video slot.
				if(!hasVideo || (Integer)vh.delBtn.getTag() != sourcesNum - 1){
					curSelectedPhotosNum--;
				}
				if (onItemdeletedListener != null) {
					onItemdeletedListener.onItemdeleted();
				}
			}
		}
	}

	/**
	 * filePath is the source path shown in the slot, or null when the slot is empty.
	 */
	private class ViewHolder {
		private ImageView imageView;
		private Button delBtn;
		private ImageView strokeView;
		private String filePath;
	}

	public interface VideoIvClickListener{
		void onVideoIvClick();
		void onPhotoIvClick();
	}
	
	public interface OnItemdeletedListener {
		void onItemdeleted();
	}
}
