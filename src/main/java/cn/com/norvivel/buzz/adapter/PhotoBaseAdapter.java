/*
 * Shows photo items as rows, each with a title cut to a UTF-8 byte budget, an update date and an
 * image loaded by Universal Image Loader. The image size is fixed once from the screen width in
 * the constructor and applied to every row. setData swaps the list without refreshing, so callers
 * need to call notifyDataSetChanged afterwards for the rows to show the new data.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.PhotoListItem;
import cn.com.norvivel.buzz.utils.CommonUtils;
import cn.com.norvivel.buzz.widgets.ImageEffectView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class PhotoBaseAdapter extends BaseAdapter {
	private Context context;
	private List<PhotoListItem> datas;
	private int imageWidth;
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	/**
	 * The context must be a FragmentActivity, since it is cast to one to read the display metrics.
	 */
	public PhotoBaseAdapter(Context context, List<PhotoListItem> datas) {
		super();
		this.context = context;
		this.datas = datas;
		DisplayMetrics dm = new DisplayMetrics(); 
		((FragmentActivity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Half the screen width less 20 pixels; a 1080-pixel-wide screen gives 520.
		imageWidth = dm.widthPixels / 2 - 20;
		mImageLoader = ImageLoader.getInstance();
	options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(0) // 图片Uri为空时不显示图片
			.showImageOnFail(android.R.color.white) // 所加载的图片出现错误时，所显示的图片。
			.resetViewBeforeLoading(true)//在加载之前清除显示内容
			.cacheOnDisc(true) // 加载图片时会在磁盘中加载缓存
			.imageScaleType(ImageScaleType.EXACTLY) // 包含图片view固定大小。防止OOM内存溢出
			.bitmapConfig(Bitmap.Config.ARGB_8888) // 质量高的图片，内存消耗大
			.considerExifParams(true)
			.build(); // 构建完成
	}
	public void setData(List<PhotoListItem> datas){
		this.datas = datas;
	}
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.my_page_photo_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.tv_photo_name);
			holder.time = (TextView) convertView.findViewById(R.id.tv_photo_time);   
			holder.image = (ImageEffectView) convertView.findViewById(R.id.iv_photo);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		ViewGroup.LayoutParams layoutParams = holder.image
				.getLayoutParams();
		layoutParams.width = imageWidth;
		// Height keeps a 1242:1405 width-to-height ratio with integer division: width 520 gives
		// 588.
		layoutParams.height = imageWidth*1405/1242;
		holder.image.setLayoutParams(layoutParams);

		PhotoListItem data = datas.get(position);
		String name = data.getTitle();
		try {
		// name keeps the untruncated title if encoding fails.
		name = substring(data.getTitle(),30);
		} catch (UnsupportedEncodingException e) {
		    Log.e("PhotoBaseAdapter","title error",e);
		}
		holder.name.setText(name);
		holder.time.setText(CommonUtils.timeStampToDateStr(Long.valueOf(data.getUpdateDate()), "yyyy-MM-dd"));
		
		if (data.getIsSDCard().equals("1")) {
			mImageLoader.displayImage("file://" + data.getPhoto(), holder.image, options, null);
		} else {
			mImageLoader.displayImage(data.getPhoto(), holder.image, options, null);
		}
		
		return convertView;
	}

	static class ViewHolder{
		public TextView name;
		public TextView time;
		public ImageEffectView image;
	}
	
	/**
	 * Keeps characters while their running UTF-8 byte total stays within length and appends ...
	 * once a character would exceed it; null returns null. With length 30, ten three-byte
	 * characters fit exactly and are returned without ..., while an eleventh brings the total to
	 * 33 and ends the text with ... instead.
	 */
	public String substring(String s, int length) throws UnsupportedEncodingException {
    if (s == null)
        return null;  
    char[] chars = s.toCharArray();
    int size = 0;
    StringBuilder sb = new StringBuilder();
    for (char c : chars) {
    	
    	size += String.valueOf(c).getBytes("UTF-8").length;
    	if(size > length) {
            break;
        }else{
            sb.append(c);
        }
    }
    if(size > length){
        return sb.toString()+ "...";
    }
    return sb.toString();
	}
}
