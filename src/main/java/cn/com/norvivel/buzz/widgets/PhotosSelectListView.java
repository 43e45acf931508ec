/*
 * Shows a fixed row of photo slots in a draggable horizontal layout; each inflated child carries a
 * ViewHolder as its tag, and its slot index as the tag of its image, stroke and delete views. init
 * builds the slots and fills them through initImages and setImage, which writes into whichever
 * slot curPosition points at, and tapping a slot moves that pointer and its highlight. mPhotoPaths
 * is the caller's own array and is written as slots are filled, dragged or cleared, while
 * curSelectedNum counts slots holding an image.
 */
package cn.com.norvivel.buzz.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.photos.utils.BitmapUtil;
import cn.com.norvivel.buzz.photos.utils.ThumbnailsUtil;

/**
 * 选择照片列表
 */
public class PhotosSelectListView extends DraggableHorizonLinearLayout {

    /**
     * Slot count from init; deleteResource ignores indexes outside it.
     */
    private int sourcesNum;
    private String[] mPhotoPaths;
    /**
     * Slot that setImage writes into and that shows the selected stroke.
     */
    private int curPosition = 0;
    /**
     * Raised by setImage only for a slot with no drawable and lowered by deleteResource.
     */
    private int curSelectedNum = 0;

    public PhotosSelectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnItemdeletedListener {
        public void onItemdeleted();
    }

    private OnItemdeletedListener onItemdeletedListener;
    
    public void setOnItemdeletedListener(
            OnItemdeletedListener onItemdeletedListener) {
        this.onItemdeletedListener = onItemdeletedListener;
    }

    public int getCurPosition() {
        return curPosition;
    }

    public int getCurSelectedNum() {
        return curSelectedNum;
    }

    /**
     * paths needs at least num entries, since initImages reads each one; a non-empty bitmaps array
     * is indexed the same way. Calling again removes the old slots and restarts the count.
     */
    public void init(int num, String[] paths, Bitmap[] bitmaps) {
        curSelectedNum = 0;
        sourcesNum = num;
        this.mPhotoPaths = paths;
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The slot index comes from the stroke view's tag, which the rearrange listener
                // rewrites after a drag.
                ViewHolder vh = (ViewHolder) view.getTag();
                setCurPosition((Integer) vh.strokeView.getTag());
            }
        });
		setOnRearrangeListener(new OnRearrangeListener() {
			@Override
			public void onRearrange(View childView, int currentIndex) {
				// After a drag the moved child gets its new index in all three tags, the selection
				// follows it if it was current, and its path is written at the new index.
				ViewHolder vh = (ViewHolder) childView.getTag();
				if ((Integer) vh.strokeView.getTag() == curPosition) {
					curPosition = currentIndex;
				}
				vh.delBtn.setTag(currentIndex);
				vh.imageView.setTag(currentIndex);
				vh.strokeView.setTag(currentIndex);
				mPhotoPaths[currentIndex] = vh.filePath;
			}
		});
        // Old slots go first so child indexes match the tags set below.
        removeAllViews();
        for (int i = 0; i < num; i++) {
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.photos_video_selection_listitem_layout, this,
                    false);
            ViewHolder vh = new ViewHolder();
            vh.imageView = (ImageView) view.findViewById(R.id.photos_video_selection_itemIv);
            // Preset bitmaps go to the background, leaving the image drawable null; setImage and
            // deleteResource treat a null drawable as an empty slot.
            if (bitmaps != null && bitmaps.length > 0 && bitmaps[i] != null && !bitmaps[i].isRecycled()) {
            	vh.imageView.setBackground(new BitmapDrawable(getResources(), bitmaps[i])) ;
			}
            vh.imageView.setTag(i);
            vh.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            vh.delBtn = (Button) view.findViewById(R.id.photos_video_selection_itemDelBtn);
            vh.delBtn.setTag(i);
            vh.delBtn.setOnClickListener(clickListener);

            vh.strokeView = (ImageView) view
                    .findViewById(R.id.photos_video_selection_item_stroke);
            vh.strokeView.setTag(i);
            vh.strokeView.setVisibility(ImageView.VISIBLE);
            // initImages leaves the first slot current, so it starts highlighted.
            vh.strokeView
                    .setBackgroundResource(i == 0 ? R.drawable.photos_video_selection_item_stroke_selected : R.drawable.photos_video_selection_item_stroke_normal);

            view.setTag(vh);
            this.addView(view);
        }
        initImages();
    }

    /**
     * Steps curPosition through each slot because setImage writes to the current one, then returns
     * it to the first; empty paths are skipped by setImage.
     */
    public void initImages() {
        for (int i = 0; i < sourcesNum; i++) {
            curPosition = i;
            setImage(-1, mPhotoPaths[i]);
        }
        curPosition = 0;
    }

    public void setImage(int id, String path) {
        if (TextUtils.isEmpty(path) && id == -1) {
            return;
        }
        ViewHolder vh = getViewHolder(curPosition) ;
        Bitmap bitmap = BitmapFactory.decodeFile(ThumbnailsUtil.MapgetHashValue(id, "file://"+path));
        if (bitmap == null) {
            bitmap = BitmapUtil.decodeSampleBitmap(path, 300, 300); 
        }
        mPhotoPaths[curPosition] = path;
        // Replacing a shown image keeps the count; only a slot with no drawable counts as newly
        // selected.
        if (vh.imageView.getDrawable() == null) {// 如果之前没有选择图片则选择数加1
            curSelectedNum++;
        }
        if (bitmap == null) {
            vh.imageView.setImageResource(R.drawable.noimage_route);
        } else {
            vh.imageView.setImageBitmap(bitmap);
        }
        vh.filePath = path;
        vh.delBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The old slot's stroke returns to normal before the new one is highlighted.
     */
    public void setCurPosition(int position) {
        if (curPosition == position) {
            return;
        }
        getViewHolder(curPosition).strokeView
                .setBackgroundResource(R.drawable.photos_video_selection_item_stroke_normal);
        curPosition = position;
        getViewHolder(curPosition).strokeView
                .setBackgroundResource(R.drawable.photos_video_selection_item_stroke_selected);
    }

    private class ViewHolder {
        private ImageView imageView;
        private ImageView strokeView;
        private Button delBtn;
        private String filePath;
    }

    /**
     * Returns null for an index with no child or a child without a tag.
     */
    private ViewHolder getViewHolder(int position) {
        View child = getChildAt(position);
        if (child != null) {
            Object tag = child.getTag();
            if (tag != null) {
                return (ViewHolder) tag;
            }
        }
        return null;
    }

    /**
     * Shared by every delete button; the button's tag gives the slot index, which is rewritten
     * after drags.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.photos_video_selection_itemDelBtn:
                    int index = (Integer) v.getTag();
                    deleteResource(index);
                    break;

                default:
                    break;
            }
        }
    };
    
    /**
     * Only a slot showing an image drawable is cleared, so deleting an empty slot again does not
     * lower the count twice; the button hides, the path entry is nulled and the listener is told.
     */
    public void deleteResource(int index) {
        if (index < 0 || index >= sourcesNum) {
            return;
        }
        ViewHolder vh = getViewHolder(index);
        if (vh != null && vh.imageView.getDrawable() != null) {
            vh.imageView.setImageDrawable(null);
            vh.filePath = null;
            vh.delBtn.setVisibility(View.INVISIBLE);
            mPhotoPaths[index] = null;
            curSelectedNum--;
            if (onItemdeletedListener != null) {
                onItemdeletedListener.onItemdeleted();
            }
        }
    }
}
