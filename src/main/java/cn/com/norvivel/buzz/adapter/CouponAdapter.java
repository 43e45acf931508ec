/*
 * Binds a list of Event coupons to rows showing an image, title, update date, HTML content and a
 * button. Rows are recycled through a ViewHolder stored in the view's tag. Each image is loaded
 * asynchronously, and when loading finishes the view's height is resized to keep the image's
 * aspect ratio. Button taps are passed to the hosting Context, which must implement EventClick,
 * together with that row's id, title, url and content.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.Event;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends BaseAdapter {
    private List<Event> datas = new ArrayList<Event>();
    private Context context;
    private EventClick mEventClick;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

    public CouponAdapter(Context context, List<Event> datas) {
        this.context = context;
        this.datas = datas;
        // The constructor requires the context to implement EventClick; any other context makes
        // this cast throw ClassCastException.
        mEventClick = (EventClick) context;
        imageLoader = ImageLoader.getInstance();
		// resetViewBeforeLoading clears a recycled ImageView so it does not briefly show an
		// earlier row's picture. A 0 resource for empty URIs sets no placeholder, and failures
		// show no_image.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(0)
				.showImageOnFail(R.drawable.no_image)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.considerExifParams(true).build();
    }

    /**
     * Only swaps the reference; the list is not redrawn until the caller calls
     * notifyDataSetChanged.
     */
    public void setData(List<Event> datas) {
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // datas must be non-null, since size() is called on it directly.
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
    public View getView(int position, View convertView, ViewGroup parent) {
    	final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.my_page_coupon_item, null);
            holder.eventImg = (ImageView) convertView.findViewById(R.id.iv_event);
            holder.eventTitle = (TextView) convertView.findViewById(R.id.tv_event_title);
            holder.eventBtn = (Button) convertView.findViewById(R.id.btn_event);
            holder.eventContent = (TextView) convertView.findViewById(R.id.tv_event_content);
            holder.eventDate = (TextView) convertView.findViewById(R.id.tv_event_date);

            // The holder is kept in the tag so that a recycled view skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Event dataItem = this.datas.get(position);
        // These are copied into final locals so the button listener below captures this row's
        // values rather than whatever the recycled view shows later.
        final String title = dataItem.getTitle();
        final String id = dataItem.getId();
        final String url = dataItem.getUrl();
        final String content = dataItem.getContent();
        holder.eventTitle.setText(dataItem.getTitle());
        holder.eventDate.setText(dataItem.getUpdatedAt());
        // Content equal to the text "null" is shown as blank instead of rendering that word.
        if("null".equals(content)){
        	holder.eventContent.setText("");
        }else{
        	holder.eventContent.setText(Html.fromHtml(dataItem.getContent()));
        }
       
		// Only completion is handled; failure falls back to the no_image drawable from options.
		imageLoader.displayImage(dataItem.getImagePath(), holder.eventImg, options,new ImageLoadingListener(){
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// Scale the height to keep the image's aspect ratio at the view's width
				int w = 0;
				int h = 0;
				int bw = loadedImage.getWidth();
				int bh = loadedImage.getHeight();
				w = holder.eventImg.getWidth();
				// The width is kept and the height scaled by the bitmap's ratio: a 400x300 image
				// in a 720px-wide view gives 720 / 400 * 300 = 540px high.
				h  = (int) (w / ((float)bw) * bh);
				// New RelativeLayout params are created here, so iv_event's parent in
				// my_page_coupon_item is expected to be a RelativeLayout.
				holder.eventImg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,h));
				holder.eventImg.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.eventImg.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
			 
		 });
		 
		// The listener is replaced on every bind, so a recycled button always reports the row it
		// currently shows.
		holder.eventBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	mEventClick.eventOnClick(id,title,url,content);
            }
        });
        return convertView;
    }

    /**
     * Implemented by the Context passed to the constructor; it receives the clicked row's fields.
     */
    public interface EventClick {
        public void eventOnClick(final String id,final String title,final String url,final String content);
    }
    /**
     * Caches the row's child views so they are looked up only once per inflated row.
     */
    public static class ViewHolder {
        public ImageView eventImg;
        public TextView eventTitle;
        public TextView eventContent;
        public TextView eventDate;
        public Button eventBtn;
    }
}
