/*
 * onCreateView builds the grid with a PhotoBaseAdapter over datas. loadPhotos runs on each
 * onResume and whenever onScroll reaches the end. It replaces datas with the current page from
 * PhotosDB and reports the total to the parent MyPageFragment. A tap opens PhotoBigFragment on the
 * same list through the BaseFragment's activity.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.PhotoBaseAdapter;
import cn.com.norvivel.buzz.db.database.PhotosDB;
import cn.com.norvivel.buzz.entity.PhotoListItem;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * My Page, photo tab: the user's photos from PhotosDB, newest first, PAGE_SIZE more each time the
 * grid reaches its end. A tap opens the photo big.
 */
public class MyPhotoFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final int PAGE_SIZE = 20;
    private PhotoBaseAdapter adapter;
    private List<PhotoListItem> datas = new ArrayList<>();
    /**
     * Never reset, so onResume reloads at whichever page paging last reached.
     */
    private int page = 1;
    private int count;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_page_photo_fragment, null);
        GridView gridView = (GridView) view.findViewById(R.id.gv_my_page_photo);
        adapter = new PhotoBaseAdapter(getActivity(), datas);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uploads and deletions happen on the share screen, so the list is read again on return.
        loadPhotos();
    }

    private void loadPhotos() {
        String userId = PreferencesUtils.getUserID(getActivity());
        PhotosDB photosDB = PhotosDB.getInstance(getActivity());
        count = photosDB.getCount(userId);
        // The trailing null is passed as-is to getAllPhotoInfo, beside the user, page and
        // PAGE_SIZE.
        List<PhotoListItem> list = photosDB.getAllPhotoInfo(userId, page, PAGE_SIZE, null);
        // A null result leaves the shown photos in place, while count and the parent's total still
        // update.
        if (list != null) {
            datas = list;
            adapter.setData(datas);
            adapter.notifyDataSetChanged();
        }
        ((MyPageFragment) getParentFragment()).setPhotoNum(String.valueOf(count));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the current datas and the tapped index, so the big view opens on that photo.
        mActivity.addFragment(new PhotoBigFragment(datas, position));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: count 45, 20 photos held and the last cell visible: page becomes 2 and
        // loadPhotos runs. Once datas reaches 45, no further pages load. totalItemCount > 0 stops
        // an empty grid from paging.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && datas.size() < count) {
            page++;
            loadPhotos();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
