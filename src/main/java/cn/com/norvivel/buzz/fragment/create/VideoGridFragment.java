/*
 * Shows the videos in the Bundle argument "list" as a grid of MediaStore mini thumbnails and
 * forwards a tapped PhotoInfo to OnVideoClickListener. The listener comes from the one-argument
 * constructor, or else from the host activity in onAttach. The grid's adapter and click handler
 * both read the same list field.
 */
package cn.com.norvivel.buzz.fragment.create;

import android.app.Activity;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.entity.PhotoList;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册中的视频网格，点击视频交给OnVideoClickListener
 */
public class VideoGridFragment extends Fragment {

	private OnVideoClickListener onVideoClickListener;
	/**
	 * Starts empty so a missing or empty argument gives an empty grid instead of a null list.
	 */
	private List<PhotoInfo> list = new ArrayList<PhotoInfo>();

	/**
	 * The system uses this no-argument constructor to re-create the fragment; the listener is then
	 * filled in onAttach.
	 */
	public VideoGridFragment() {
	}

	public VideoGridFragment(OnVideoClickListener onVideoClickListener) {
		this.onVideoClickListener = onVideoClickListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Made again by the system after a restore, the grid reports to its host.
		if (onVideoClickListener == null) {
			// The cast throws ClassCastException if the host activity does not implement
			// OnVideoClickListener.
			onVideoClickListener = (OnVideoClickListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photogrid, container, false);
		// Arguments must be set before the view is made; only a non-null PhotoList that also holds
		// a non-null list replaces the empty default.
		PhotoList photoList = (PhotoList) getArguments().getSerializable("list");
		if (photoList != null && photoList.getList() != null) {
			list = photoList.getList();
		}
		GridView gridView = (GridView) rootView.findViewById(R.id.gv_photos);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Each cell's thumbnail is looked up by image_id, read as a MediaStore video
					// id, at MINI_KIND size.
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.photogrid_item, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.iv_thumbnail)).setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(
						getActivity().getContentResolver(), list.get(position).getImage_id(), MediaStore.Video.Thumbnails.MINI_KIND, null));
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Hands over the PhotoInfo at the tapped position, not a copy.
				onVideoClickListener.onVideoClick(list.get(position));
			}
		});
		return rootView;
	}

	public interface OnVideoClickListener {
		void onVideoClick(PhotoInfo info);
	}
}
