/*
 * AutoLoadListView adds getView as its footer and reads getState to decide whether to ask for the
 * next page. setState is the only place where the state and the three views change together.
 */
package cn.com.norvivel.buzz.fragment.myspace;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;

/**
 * The footer row of an AutoLoadListView: a spinner while a page loads, a closing text at the end of
 * the list, nothing while idle.
 */
public class LoadingFooter {

    public enum State {
        Idle, TheEnd, Loading
    }

    private View mLoadingFooter;
    private ProgressBar mProgress;
    private TextView mLoadingText;
    private State mState = State.Idle;

    public LoadingFooter(Context context) {
        // Inflated with a null parent because AutoLoadListView adds the view itself as a footer.
        mLoadingFooter = LayoutInflater.from(context).inflate(R.layout.loading_footer, null);
        mProgress = (ProgressBar) mLoadingFooter.findViewById(R.id.loading_footer_progress);
        mLoadingText = (TextView) mLoadingFooter.findViewById(R.id.loading_footer_text);
        // Brings the views in line with the Idle default, so the footer starts hidden.
        setState(State.Idle);
    }

    public View getView() {
        return mLoadingFooter;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        // Idle hides the whole footer. TheEnd shows only the text, with no spinner. Loading shows
        // the spinner and the loading text.
        mLoadingFooter.setVisibility(state == State.Idle ? View.GONE : View.VISIBLE);
        mProgress.setVisibility(state == State.Loading ? View.VISIBLE : View.GONE);
        // Every state other than Loading sets the closing text, including Idle, where the footer
        // is hidden anyway.
        mLoadingText.setText(state == State.Loading ? R.string.myspace_loading : R.string.myspace_no_more);
    }
}
