package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.PhotoListItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

	private OnItemClickLitener mOnItemClickLitener;
	private LayoutInflater mInflater;
	private List<PhotoListItem> mDatas;

	/**
	 * -1 means nothing has been chosen yet, which makes position 0 the default highlighted item.
	 */
	private int selectedId = -1;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public GalleryAdapter(Context context, List<PhotoListItem> datats) {
		mInflater = LayoutInflater.from(context);
		mDatas = datats;
		imageLoader = ImageLoader.getInstance();
		// A failed load shows a plain white color resource, and resetViewBeforeLoading clears
		// recycled holders before the new image arrives.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(0)
				.showImageOnFail(android.R.color.white)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.considerExifParams(true).build();
	}

	public interface OnItemClickLitener {
		void onItemClick(View view, int position);
	}

	public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
		this.mOnItemClickLitener = mOnItemClickLitener;
	}

	@Override
	public int getItemCount() {
		return mDatas.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v = mInflater.inflate(R.layout.activity_index_gallery_item,
				viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(v);
		viewHolder.mImg = (ImageView) v
				.findViewById(R.id.id_index_gallery_item_image);
		viewHolder.itemLayout = (RelativeLayout) v
				.findViewById(R.id.id_index_gallery_item);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
		if (mDatas.get(position).getIsSDCard().equals("1")) {
			imageLoader
					.displayImage("file://" + mDatas.get(position).getPhoto(),
							viewHolder.mImg, options, null);
		} else {
			imageLoader.displayImage(mDatas.get(position).getPhoto(),
					viewHolder.mImg, options, null);
		}

		// Selection is set explicitly on every bind because recycled holders keep the selected
		// state of the row they last showed.
		if (position == selectedId) {
			viewHolder.itemLayout.setSelected(true);
		} else {
			viewHolder.itemLayout.setSelected(false);
		}
		// 默认选中项
		if (position == 0 && selectedId == -1) {
			viewHolder.itemLayout.setSelected(true);
		}

		// The listener must be registered before rows are bound; rows bound earlier get no click
		// handler until they are rebound.
		if (mOnItemClickLitener != null) {
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reports the position captured at bind time.
					mOnItemClickLitener.onItemClick(viewHolder.itemView,
							position);
				}
			});
		}
	}

	/**
	 * Rebinds every row so that the previous highlight is cleared and the new one is drawn; any id
	 * other than -1 also turns off the default highlight on position 0.
	 */
	public void setSelected(int id) {
		selectedId = id;
		notifyDataSetChanged();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		ImageView mImg;
		RelativeLayout itemLayout;

		public ViewHolder(View itemView) {
			super(itemView);
		}

	}
}
