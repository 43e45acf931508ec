/*
 * Lists video albums. Each row shows the album name, the number of videos in brackets, and a
 * MINI_KIND thumbnail of the album's first video fetched from MediaStore by that item's image_id.
 * Rows reuse the photo-folder item layout.
 */
package cn.com.norvivel.buzz.adapter;

import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.AlbumInfo;

import java.util.List;

/**
 * 视频相册列表：相册名、视频数量和第一个视频的缩略图
 */
public class VideoFolderAdapter extends BaseAdapter {

	private Context context;
	private List<AlbumInfo> list;

	public VideoFolderAdapter(Context context, List<AlbumInfo> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public AlbumInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.photofolder_item, parent, false);
		}
		// Each album must hold at least one video, because the first one's id supplies the
		// thumbnail; an album with 3 videos shows "(3)".
		AlbumInfo album = list.get(position);
		((TextView) convertView.findViewById(R.id.tv_info)).setText(album.getName_album());
		((TextView) convertView.findViewById(R.id.tv_num)).setText("(" + album.getList().size() + ")");
		((ImageView) convertView.findViewById(R.id.iv_folder)).setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(
				context.getContentResolver(), album.getList().get(0).getImage_id(), MediaStore.Video.Thumbnails.MINI_KIND, null));
		return convertView;
	}
}
