/*
 * Shows a grid of sticker images from a list of uri strings, one ImageView per item, loaded by the
 * image loader with its cached options. getItem returns the uri string itself, so a click handler
 * can use it directly.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;

import java.util.List;

/**
 * The sticker grid: built-in stickers as "drawable://id" and downloaded ones as "file://path",
 * both shown by the image loader.
 */
public class TigerSelectAdapter extends BaseAdapter {
    private Context context;
    private List<String> uris;

    public TigerSelectAdapter(Context context, List<String> uris) {
        this.context = context;
        this.uris = uris;
    }

    @Override
    public int getCount() {
        // The list must not be null; the count is simply its size.
        return uris.size();
    }

    @Override
    public String getItem(int position) {
        return uris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item layout inflates to a bare ImageView, which is reused when the grid passes back
        // a recycled cell.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.select_images_item, parent, false);
        }
        UniversalImageLoadTool.getImageLoader().displayImage(getItem(position), imageView,
                UniversalImageLoadTool.optionsWithCache);
        return imageView;
    }
}
