/*
 * Feeds a Gallery with square thumbnails of frames from one video. The caller supplies the bitmap
 * list through setBitmapList, and any null entry is filled the first time its row is drawn by
 * extracting a frame from videoPath and storing it back in the list. The item at selectItem is
 * drawn at 100dp and every other item at 80dp; setSelectItem redraws only when the index actually
 * changes.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.com.norvivel.buzz.cinema.utils.CinemaUtil;
import cn.com.norvivel.buzz.cinema.utils.MediaMetadataUtil;

import java.util.List;

public class CinemaCoverGalleryAdapter extends BaseAdapter {
	
	private Context mContext;
	/**
	 * Owned by the caller and written to by getView, so the list must allow set(); while it is
	 * null, getCount reports 0 and no rows are drawn.
	 */
	private List<Bitmap> mBitmapList;
	private String videoPath;
	/**
	 * Defaults to 0, so the first thumbnail starts out enlarged.
	 */
	private int selectItem;
	
	public CinemaCoverGalleryAdapter(Context context, String videoPath) {
		this.mContext = context;
		this.videoPath = videoPath;
	}

	@Override
	public int getCount() {
		return mBitmapList == null ? 0 : mBitmapList.size();
	}

	@Override
	public Object getItem(int position) {
		boolean isHava = true;
		// position + 1 > size is the same test as position >= size, so any index past the end
		// yields null instead of throwing.
		if (mBitmapList == null || (position + 1 > mBitmapList.size()))
			isHava = false;

		return isHava ? mBitmapList.get(position) : null;
	}
	
	public Bitmap getSelectedBitmap() {
		return null == mBitmapList ? null : mBitmapList.get(selectItem);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new ImageView(mContext);
			convertView.setLayoutParams(new Gallery.LayoutParams(
					(int) CinemaUtil.dip2px(mContext, 80f), (int) CinemaUtil
							.dip2px(mContext, 80f)));
		}
		// A null entry marks a frame not yet extracted.
		if (mBitmapList.get(position) != null) {
			((ImageView) convertView).setImageBitmap(mBitmapList.get(position));
		} else {
			// Frame not cached yet: extract one at (position + 1) seconds
			Bitmap bmp = MediaMetadataUtil.extractFrame(videoPath,
					(position + 1) * 1000 * 1000);
			Log.i("tag", "extract frame at position " + position + ", bitmap == null?" + (bmp == null));
			if (bmp != null) {
				((ImageView) convertView).setImageBitmap(bmp);
				// Caching the frame here means later redraws of this position skip the extraction;
				// if extraction fails, the entry stays null and is retried on the next draw.
				mBitmapList.set(position, bmp);
			}
		}
		
		convertView.setBackgroundColor(Color.WHITE);
		
		// Both branches set the size because a recycled view may still carry the enlarged 100dp
		// params from a previously selected position.
		if (selectItem == position) {
			convertView.setLayoutParams(new Gallery.LayoutParams(
					(int) CinemaUtil.dip2px(mContext, 100f), (int) CinemaUtil
							.dip2px(mContext, 100f)));
		} else {
			convertView.setLayoutParams(new Gallery.LayoutParams(
					(int) CinemaUtil.dip2px(mContext, 80f), (int) CinemaUtil
							.dip2px(mContext, 80f)));
		}
		
		return convertView;
	}
	
	public void setBitmapList (List<Bitmap> bitmapList) {
		this.mBitmapList = bitmapList;
		notifyDataSetChanged();
	}

	public void setSelectItem(int selectItem) {
		if (this.selectItem != selectItem) {
			this.selectItem = selectItem;
			notifyDataSetChanged();
		}
	}
}
