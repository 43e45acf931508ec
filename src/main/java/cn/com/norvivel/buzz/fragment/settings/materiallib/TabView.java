/*
 * Builds a vertical tab from the tab_view layout. setTitle sets its text, and setTabColor paints
 * both the text and the line under it with one colour.
 */
package cn.com.norvivel.buzz.fragment.settings.materiallib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;

/**
 * One tab of TabViewGroup: its title over a line, both in the tab's colour.
 */
public class TabView extends LinearLayout {
    private TextView mTabTv;
    private View mBottomLine;

    public TabView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        // The two-argument inflate attaches the layout to this view, so the findViewById calls
        // below only work after it.
        LayoutInflater.from(context).inflate(R.layout.tab_view, this);
        mTabTv = (TextView) findViewById(R.id.mTabTv);
        mBottomLine = findViewById(R.id.mBottomLine);
    }

    public void setTitle(String title) {
        mTabTv.setText(title);
    }

    /**
     * Takes a colour value, not a colour resource id; the same value goes to the text and to the
     * line's background.
     */
    public void setTabColor(int color) {
        mTabTv.setTextColor(color);
        mBottomLine.setBackgroundColor(color);
    }
}
