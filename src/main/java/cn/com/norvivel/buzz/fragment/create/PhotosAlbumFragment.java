/*
 * onActivityCreated finds the list, wires its click and starts AlbumsTask. The task reads
 * MediaStore on a background thread and groups the rows into albums. onPostExecute then hides the
 * spinner and tip, swaps the result into the albums field and installs a FolderAdapter that reads
 * that field. Until the task finishes, albums is empty, so no row exists to click.
 */
package cn.com.norvivel.buzz.fragment.create;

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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.cinema.utils.FileUtil;
import cn.com.norvivel.buzz.entity.AlbumInfo;
import cn.com.norvivel.buzz.entity.PhotoInfo;
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lists the phone's photo folders from MediaStore, grouped by bucket name, newest first. A click
 * hands the chosen AlbumInfo to the host activity, which implements OnPhotosFolderClickListener.
 * Each PhotoInfo holds the plain path in path_absolute and its "file://" uri in path_file.
 */
public class PhotosAlbumFragment extends Fragment {

    private static final String TAG = "PhotosAlbumFragment";
    private ListView lView;
    /**
     * Starts empty rather than null, so the adapter's getCount and the click lookup work before
     * the first load. onPostExecute replaces the whole list, never editing it in place.
     */
    private List<AlbumInfo> albums = new ArrayList<AlbumInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photofolder, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lView = (ListView) getView().findViewById(R.id.lv_photofolder);
        // The click casts the host activity to OnPhotosFolderClickListener, so a host that does
        // not implement it throws ClassCastException on the first tap.
        lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ((OnPhotosFolderClickListener) getActivity()).onPhotosFolderClick(albums.get(position));
            }
        });
        new AlbumsTask().execute();
    }

    private class AlbumsTask extends AsyncTask<Void, Void, List<AlbumInfo>> {
        @Override
        protected List<AlbumInfo> doInBackground(Void... params) {
            // A LinkedHashMap keeps albums in the order their names first appear. Rows arrive
            // newest first, so the album with the newest photo comes first. Example: rows of
            // buckets A, B, A give [A with 2 photos, B with 1].
            LinkedHashMap<String, AlbumInfo> byName = new LinkedHashMap<String, AlbumInfo>();
            Cursor cursor = null;
            try {
                // Column indexes 0, 1 and 2 below follow this projection order: _ID, DATA,
                // BUCKET_DISPLAY_NAME. The sort puts the newest modified images first.
                cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null, "date_modified DESC");
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    // Rows whose file is missing on disk are skipped before any album is made, so
                    // every album holds at least one photo. getView relies on that when it reads
                    // get(0).
                    if (!FileUtil.isFileExistsReally(path)) {
                        continue;
                    }
                    // A null bucket name is a valid LinkedHashMap key, so all such rows fall into
                    // one album with a null name.
                    String name = cursor.getString(2);
                    AlbumInfo album = byName.get(name);
                    if (album == null) {
                        album = new AlbumInfo();
                        // The album takes the id of its first row, which is its newest photo.
                        album.setImage_id(cursor.getInt(0));
                        album.setName_album(name);
                        album.setList(new ArrayList<PhotoInfo>());
                        byName.put(name, album);
                    }
                    PhotoInfo photo = new PhotoInfo();
                    photo.setImage_id(cursor.getInt(0));
                    photo.setPath_absolute(path);
                    photo.setPath_file("file://" + path);
                    album.getList().add(photo);
                }
            } catch (Exception e) {
                Log.e(TAG, "AlbumsTask", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Copies the map's values into a new list in the map's insertion order.
            return new ArrayList<AlbumInfo>(byName.values());
        }

        @Override
        protected void onPostExecute(List<AlbumInfo> result) {
            // The fragment's view can be gone by the time the query ends, for example after a
            // quick back press; then the result is dropped.
            if (getView() == null) {
                return;
            }
            getView().findViewById(R.id.pb_load).setVisibility(View.GONE);
            getView().findViewById(R.id.tv_tip).setVisibility(View.GONE);
            albums = result;
            // A new adapter is set over the freshly assigned albums list, instead of notifying an
            // old adapter.
            lView.setAdapter(new FolderAdapter());
        }
    }

    private class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public AlbumInfo getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; albums have no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photofolder_item, parent, false);
            }
            AlbumInfo album = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_info)).setText(album.getName_album());
            ((TextView) convertView.findViewById(R.id.tv_num)).setText(String.valueOf(album.getList().size()));
            UniversalImageLoadTool.getImageLoader().displayImage(album.getList().get(0).getPath_file(),
                    (ImageView) convertView.findViewById(R.id.iv_folder), UniversalImageLoadTool.optionsWithCache);
            return convertView;
        }
    }

    public interface OnPhotosFolderClickListener {
        void onPhotosFolderClick(AlbumInfo album);
    }
}
