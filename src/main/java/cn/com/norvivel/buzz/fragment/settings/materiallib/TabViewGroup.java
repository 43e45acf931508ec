/*
 * Lays out a horizontal row of equal-width TabView tabs, showing one in the selected color and the
 * rest in the normal color. The count and both colors can come from XML attributes, and the count
 * can also be set with setTabsCount, which rebuilds the row. Selecting from code goes through
 * selectTab, which clicks the tab. User taps and code therefore share one click listener, which
 * recolors the old and new tab and reports the new index to the OnTabSelectedListener.
 */
package cn.com.norvivel.buzz.fragment.settings.materiallib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.com.norvivel.buzz.R;

import java.security.InvalidParameterException;

public class TabViewGroup extends LinearLayout {
    private final int DEFAULT_NORMAL_COLOR= Color.parseColor("#DDDDDD");
    private final int DEFAULT_SELECTED_COLOR=Color.parseColor("#FB6484");

    /**
     * Never negative: the constructor clamps it to 0 and setTabsCount rejects negatives. initTabs
     * sizes mTitles and mTabViews to it.
     */
    private int mTabsCount;
    private TabView[] mTabViews;
    private String[] mTitles;
    private OnTabSelectedListener onTabSelectedListener;
    private int mNormalColor;
    private int mSelectedColor;
    /**
     * The tab last shown as selected. It goes back to the normal color when another tab is
     * clicked.
     */
    private TabView mCurTabView;

    public TabViewGroup(Context context) {
        this(context, null);
    }

    public TabViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);

        TypedArray arr=context.obtainStyledAttributes(attrs,R.styleable.TabViewGroup,defStyleAttr,0);
        mTabsCount=arr.getInt(R.styleable.TabViewGroup_tabsCount,-1);
        mNormalColor=arr.getColor(R.styleable.TabViewGroup_normalColor,-1);
        mSelectedColor=arr.getColor(R.styleable.TabViewGroup_selectedColor,-1);
        // A missing count reads as -1, and any negative count becomes 0 tabs, so then no tab is
        // selected below.
        mTabsCount=mTabsCount<0?0:mTabsCount;
        // 未设置颜色属性时使用默认颜色（不透明颜色本身就是负数）
        mNormalColor=arr.hasValue(R.styleable.TabViewGroup_normalColor)?mNormalColor:DEFAULT_NORMAL_COLOR;
        mSelectedColor=arr.hasValue(R.styleable.TabViewGroup_selectedColor)?mSelectedColor:DEFAULT_SELECTED_COLOR;

        initTabs();
        // No listener is set yet, so this first selection only colors tab 0.
        if (mTabsCount>0){
            selectTab(0);
        }
    }

    public int getTabsCount() {
        return mTabsCount;
    }

    public void setTabsCount(int mTabsCount) {
        if (mTabsCount<0){
            throw new InvalidParameterException("mTabsCount must >= 0");
        }

        // The same count keeps the current tabs, titles and selection. A new count rebuilds every
        // tab, clearing the titles, and selects tab 0 (a count of 0 only removes the tabs).
        if (mTabsCount!=this.mTabsCount){
            this.mTabsCount = mTabsCount;
            initTabs();
            if (mTabsCount>0){
                selectTab(0);
            }
        }
    }

    public void setTitles(String... titles){
        // Walks the tabs, not the titles. Extra titles are dropped, and tabs past the last given
        // title keep their titles.
        for (int i=0;i<mTitles.length;i++){
            if (i<titles.length){
                setTitle(i,titles[i]);
            }
        }
    }

    public void setTitle(int index, String title){
        if (index<0 || index >= mTitles.length){
            throw new IndexOutOfBoundsException("index = "+index+", but the tabs count is "+mTitles.length);
        }
        mTitles[index]=title;
        mTabViews[index].setTitle(title);
    }

    public String getTitle(int index){
        if (index<0 || index >= mTitles.length){
            throw new IndexOutOfBoundsException("index = "+index+", but the tabs count is "+mTitles.length);
        }
        return mTitles[index];
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        this.onTabSelectedListener = onTabSelectedListener;
    }

    private void initTabs(){
        if (getContext()==null || mTabsCount<0){
            return ;
        }

        mTitles=new String[mTabsCount];
        mTabViews=new TabView[mTabsCount];
        // Width 0 with weight 1 splits the row equally; one params object serves every tab.
        LayoutParams lp=new LayoutParams(0, LayoutParams.WRAP_CONTENT,1f);

        // Removing the old tabs first makes child indexes equal tab indexes, which the click
        // listener relies on.
        removeAllViews();

        for (int i=0;i<mTabViews.length;i++){
            mTabViews[i]=new TabView(getContext());
            mTabViews[i].setLayoutParams(lp);
            mTabViews[i].setTabColor(mNormalColor);//默认都是未选中的颜色
            mTabViews[i].setOnClickListener(listener);
            addView(mTabViews[i]);
        }
    }

    private OnClickListener listener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurTabView!=null){
                mCurTabView.setTabColor(mNormalColor);
            }
            if (v instanceof TabView){
                mCurTabView=(TabView) v;
                mCurTabView.setTabColor(mSelectedColor);
            }
            // The tabs are the only children, added in order, so the child index is the tab index.
            // A view that is not a child gives -1 and is not reported.
            int index=indexOfChild(v);

            if (onTabSelectedListener!=null && index>=0){
                onTabSelectedListener.onTabSelected(index);
            }
        }
    };

    public void selectTab(int index){
        // Selecting by clicking fires the listener just as a tap does, even for the tab already
        // selected.
        if (index<0 || index >= mTabsCount){
            throw new IndexOutOfBoundsException("index = "+index+", but the tabs count is "+mTabsCount);
        }

        if (mTabViews!=null && mTabViews.length>0){
            mTabViews[index].performClick();
        }
    }

    public interface OnTabSelectedListener{
        public void onTabSelected(int index);
    }

}
