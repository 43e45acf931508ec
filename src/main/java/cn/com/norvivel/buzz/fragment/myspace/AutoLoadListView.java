package cn.com.norvivel.buzz.fragment.myspace;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that asks its listener for the next page when it is scrolled to its last row while its
 * footer is idle.
 */
public class AutoLoadListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnLoadNextListener {
        void onLoadNext();
    }

    private LoadingFooter mLoadingFooter;
    private OnLoadNextListener mLoadNextListener;

    public AutoLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLoadingFooter = new LoadingFooter(context);
        addFooterView(mLoadingFooter.getView(), null, false);
        setOnScrollListener(this);
    }

    public void setOnLoadNextListener(OnLoadNextListener listener) {
        mLoadNextListener = listener;
    }

    public void setState(LoadingFooter.State state) {
        mLoadingFooter.setState(state);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mLoadNextListener == null || mLoadingFooter.getState() != LoadingFooter.State.Idle) {
            return;
        }
        // Only a list that has rows of its own and shows its last one asks for more.
        if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mLoadNextListener.onLoadNext();
        }
    }
}
