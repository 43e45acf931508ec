/*
 * onCreateView inflates the grid layout. onActivityCreated then reads the photo list from the
 * arguments and fills the grid through the inner adapter. The adapter and the click handler both
 * read the same photos field. A click passes the chosen PhotoInfo to the host activity, which must
 * implement OnPhotoClickListener, or the cast throws.
 */
package cn.com.norvivel.buzz.photos.activity;

import android.os.Bundle;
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
import cn.com.norvivel.buzz.photos.utils.UniversalImageLoadTool;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one album, from the argument "list" (a PhotoList). A click hands the PhotoInfo
 * to the host activity, which implements OnPhotoClickListener. path_absolute is the plain path.
 */
public class PhotosAlbumGridFragment extends Fragment {

    /**
     * Starts empty so the adapter shows nothing, instead of failing, when the argument is absent
     * or holds no list.
     */
    private List<PhotoInfo> photos = new ArrayList<PhotoInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.photogrid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here, after onCreateView, so getView() already returns the inflated layout.
        PhotoList photoList = getArguments() == null ? null : (PhotoList) getArguments().getSerializable("list");
        if (photoList != null && photoList.getList() != null) {
            photos = photoList.getList();
        }
        GridView gridView = (GridView) getView().findViewById(R.id.gv_photos);
        gridView.setAdapter(new GridAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnPhotoClickListener) getActivity()).onPhotoClickListener(photos.get(position));
            }
        });
    }

    /**
     * Reads the fragment's photos field directly, so the grid always shows whatever list
     * onActivityCreated set.
     */
    private class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public PhotoInfo getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, since photos have no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused and only its image is replaced.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photogrid_item, parent, false);
            }
            UniversalImageLoadTool.getImageLoader().displayImage("file://" + getItem(position).getPath_absolute(),
                    (ImageView) convertView.findViewById(R.id.iv_thumbnail), UniversalImageLoadTool.optionsWithCache);
            return convertView;
        }
    }

    public interface OnPhotoClickListener {
        void onPhotoClickListener(PhotoInfo photo);
    }
}
