/*
 * Feeds a grid of photos. Each cell is one inflated ImageView, which the image loader fills from
 * the PhotoInfo's path_absolute using the cached display options. The adapter keeps the caller's
 * list itself rather than a copy, so later changes to it appear once the grid is refreshed.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;

import java.util.List;

/**
 * The grid of the phone's photos in PhotosAllActivity. Each PhotoInfo there holds the image's
 * "file://" uri in path_absolute, which the image loader shows.
 */
public class PhotoAlbumChoiceAdapter extends BaseAdapter {
    private List<PhotoInfo> list;
    private Context context;

    public PhotoAlbumChoiceAdapter(List<PhotoInfo> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid instead of failing.
        return list == null ? 0 : list.size();
    }

    @Override
    public PhotoInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item layout's root is the ImageView itself, so a recycled cell can be cast and
        // reused directly.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.photoalbumchoiceitem, parent, false);
        }
        UniversalImageLoadTool.getImageLoader().displayImage(getItem(position).getPath_absolute(), imageView,
                UniversalImageLoadTool.optionsWithCache);
        return imageView;
    }
}
