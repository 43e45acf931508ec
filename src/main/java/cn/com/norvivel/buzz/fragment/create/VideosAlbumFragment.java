/*
 * Lists the device's videos grouped into albums. Once the activity exists, a background task reads
 * the MediaStore video table newest first, drops rows whose file no longer exists, and groups the
 * rest by bucket name into videoInfos. On the main thread it then hides the progress and tip views
 * and gives videoInfos to a VideoFolderAdapter. A tap passes the album at that position to the
 * listener, which comes from the constructor or else from the host activity.
 */
package cn.com.norvivel.buzz.fragment.create;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.VideoFolderAdapter;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.entity.AlbumInfo;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VideosAlbumFragment extends Fragment {

	private static final String TAG = "VideosAlbumFragment";
	private ListView lView;
	private VideoFolderAdapter listAdapter;
	private ProgressBar pBar;
	private TextView tView;
	private ContentResolver cr;
	private OnVideoFolderClickListener onVideoFolderClickListener;
	private List<AlbumInfo> videoInfos = new ArrayList<AlbumInfo>();

	/**
	 * With this constructor the listener stays null, so onAttach casts the host activity instead.
	 * A host that doesn't implement OnVideoFolderClickListener then fails with ClassCastException.
	 */
	public VideosAlbumFragment(){
	}

	public VideosAlbumFragment(OnVideoFolderClickListener onVideoFolderClickListener){		
		this.onVideoFolderClickListener = onVideoFolderClickListener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Made again by the system after a restore, the list reports to its host.
		if (onVideoFolderClickListener == null) {
			onVideoFolderClickListener = (OnVideoFolderClickListener) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.photofolder, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lView = ((ListView) getView().findViewById(R.id.lv_photofolder));
		pBar = (ProgressBar) getView().findViewById(R.id.pb_load);
		tView = (TextView) getView().findViewById(R.id.tv_tip);
		cr = getActivity().getContentResolver();
		// Cleared before each load so a recreated view does not append every album a second time.
		// The adapter and the click handler both index this same list, which keeps positions
		// aligned.
		videoInfos.clear();
		new ImageAsyncTask().execute();
		lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				onVideoFolderClickListener.onVideoFolderClick(videoInfos.get(position));
			}
		});
	}

	private class ImageAsyncTask extends AsyncTask<Void, Void, Object> {
		@Override
		protected Object doInBackground(Void... params) {
			try{
				String _id = MediaStore.Video.Media._ID ;
				String  _path = MediaStore.Video.Media.DATA;
				String  _album = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
				Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { _id, _path, _album }, null, null, "date_modified DESC");
				HashMap<String, AlbumInfo> myhash = new HashMap<String, AlbumInfo>();
				AlbumInfo albumInfo;
				PhotoInfo photoInfo;
				int index;
				// Example: rows a1 (album A), b1 (B), a2 (A), in that date order, yield videoInfos
				// [A{a1,a2}, B{b1}]. Each album's image_id is that of its newest video, and albums
				// are ordered by their newest video.
				if(cursor != null && cursor.moveToFirst()){
					do {
						// index is reset for each row and is used only for a known album, where
						// indexOf finds that album's slot so set replaces it in place.
						index = 0;
						int image_id = cursor.getInt(cursor.getColumnIndex(_id));
						String path_file = cursor.getString(cursor.getColumnIndex(_path));
						String name_album = cursor.getString(cursor.getColumnIndex(_album));
						// In a do-while, continue jumps to the moveToNext condition, so a row with
						// a missing file adds nothing and creates no album.
						if (!FileUtil.isFileExistsReally(path_file)) {
							continue;
						}
						List<PhotoInfo> videoList = new ArrayList<PhotoInfo>();
						photoInfo = new PhotoInfo();
						if (myhash.containsKey(name_album)) {
							albumInfo = myhash.remove(name_album);
							if(videoInfos.contains(albumInfo)){
								index = videoInfos.indexOf(albumInfo);
							}
							photoInfo.setImage_id(image_id);
							photoInfo.setPath_absolute(path_file);
							albumInfo.getList().add(photoInfo);
							videoInfos.set(index, albumInfo);
							myhash.put(name_album, albumInfo);
						} else {
							albumInfo = new AlbumInfo();
							videoList.clear();
							photoInfo.setImage_id(image_id);
							photoInfo.setPath_absolute(path_file);
							videoList.add(photoInfo);
							albumInfo.setImage_id(image_id);
							albumInfo.setName_album(name_album);
							albumInfo.setList(videoList);
							videoInfos.add(albumInfo);
							myhash.put(name_album, albumInfo);
						}
					} while (cursor.moveToNext());
				}
				// Closed also when the query found no video.
				if (cursor != null) {
					cursor.close();
				}
				// Reached even when the query returned nothing; it asks for a no-videos message,
				// and onPostExecute still shows the empty list.
				if(videoInfos == null || videoInfos.isEmpty()){
					CommonUtils.showToastMessage(getActivity(),getString(R.string.no_videos_available));
				}
			}catch(Exception e){
				// A failure is only logged; albums gathered before it stay in videoInfos and are
				// still shown.
				Log.e(TAG, "ImageAsyncTask", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);	
			try{
				pBar.setVisibility(View.GONE);
				tView.setVisibility(View.GONE);
				// The fragment may have been detached while the task ran. Then no adapter is
				// built, though the progress and tip views were already hidden.
				if (getActivity() != null) {
					// setup our adapter
					listAdapter = new VideoFolderAdapter(
							getActivity(), videoInfos);
					lView.setAdapter(listAdapter);
				}				
			}catch(Exception e){
				Log.e(TAG, "ImageAsyncTask-onPostExecute", e);
			}
		}
	}

	/**
	 * Interface definition for a callback to be invoked when selecting album item.
	 *
	 */
	public interface OnVideoFolderClickListener{		
		/**
		 * the callback method when selecting album item
		 * @param videoInfo
		 */
		void onVideoFolderClick(AlbumInfo videoInfo);
	}
}
