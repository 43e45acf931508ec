/*
 * onCreateView builds the list and an MVBaseAdapter over datas. loadFilms runs on each onResume
 * and whenever onScroll reaches the last row. It replaces datas with what MicroFilmDatabaseManager
 * returns for the current page and sends the total to the parent, which must be a MyPageFragment.
 * onScroll also passes the visible row range to the adapter on every call. The parent can call
 * stopVideoPlay from outside.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.com.norvivel.buzz.R;
import cn.com.norvivel.buzz.adapter.MVBaseAdapter;
import cn.com.norvivel.buzz.db.database.MicroFilmDatabaseManager;
import cn.com.norvivel.buzz.entity.MicroFilm;
import cn.com.norvivel.buzz.fragment.BaseFragment;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * My Page, film tab: the user's micro films from the local database, newest first, PAGE_SIZE more
 * each time the list reaches its end; a film plays in its row and stops when its row scrolls away.
 */
public class MyMVFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private static final int PAGE_SIZE = 10;
    private MVBaseAdapter adapter;
    private List<MicroFilm> datas = new ArrayList<>();
    /**
     * Grows by one each time the end is reached and is never reset, so a return to the screen
     * reloads at the page last reached.
     */
    private int page = 1;
    /**
     * The user's total film count, refreshed on every load; paging stops once datas holds this
     * many rows.
     */
    private int count;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_page_mv_fragment, null);
        ListView listView = (ListView) view.findViewById(R.id.lv_my_page_mv);
        adapter = new MVBaseAdapter(getActivity(), datas);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A film's description changes on the share screen, so the list is read again on return.
        loadFilms();
    }

    private void loadFilms() {
        String userId = PreferencesUtils.getUserID(getActivity());
        MicroFilmDatabaseManager manager = MicroFilmDatabaseManager.getInstance(getActivity());
        count = manager.getCount(userId);
        List<MicroFilm> list = manager.getMicrofilmInfos(userId, page, PAGE_SIZE);
        // A null result keeps the rows already shown, but count and the parent's total are still
        // refreshed.
        if (list != null) {
            datas = list;
            adapter.setData(datas);
            adapter.notifyDataSetChanged();
        }
        ((MyPageFragment) getParentFragment()).setMVNum(String.valueOf(count));
    }

    public void stopVideoPlay() {
        // The parent may call this before onCreateView has made the adapter.
        if (adapter != null) {
            adapter.stopVideoPlay();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Passes the first and last visible row indexes; for example, first 3 with 4 rows visible
        // gives 3 and 6.
        adapter.listScroll(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
        // Loads more only when the list has rows, its last row is visible, and fewer rows are held
        // than count. Example: count 25, 10 rows held, last row on screen: page becomes 2 and
        // loadFilms runs.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && datas.size() < count) {
            page++;
            loadFilms();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
