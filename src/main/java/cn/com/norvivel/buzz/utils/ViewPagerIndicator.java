/*
 * Draws a bar one cell wide along the bottom quarter of the strip, with its left edge at the
 * pager's fractional page position, and relays the three page events to an optional listener.
 * setViewPager makes the strip the pager's page listener, replacing any set before, so other code
 * listens through setOnPageChangeListener instead. mOffset is the shared state: set from the start
 * page, updated on each scroll and read in onDraw.
 */
package cn.com.norvivel.buzz.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.com.norvivel.buzz.R;

/**
 * A strip under a ViewPager divided into item_count cells; a bar under the cell of the current page
 * follows the pager's scrolling. It passes the pager's page events on to its PageChangeListener.
 */
public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    public interface PageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageScrollStateChanged(int state);

        void onPageSelected(int position);
    }

    /**
     * At least 1, so the cell-width division never divides by zero.
     */
    private int mItemCount;
    /**
     * The page index plus the scroll fraction. Example: 1.25 when a quarter of the way from page 1
     * to page 2.
     */
    private float mOffset;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PageChangeListener mListener;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
        mItemCount = Math.max(1, a.getInt(R.styleable.ViewPagerIndicator_item_count, 1));
        a.recycle();
        mPaint.setColor(getResources().getColor(R.color.create_indicator));
        // LinearLayout skips onDraw by default; without this the bar is never drawn.
        setWillNotDraw(false);
    }

    public void setOnPageChangeListener(PageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager viewPager, int startPage) {
        viewPager.setOnPageChangeListener(this);
        // Places the bar at once, before the first scroll callback arrives.
        mOffset = startPage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) mItemCount;
        // Clamped to the last cell, so a start page past item_count does not draw the bar off the
        // strip. Example: width 300, item_count 3, offset 1.5 gives cell 100 and left 150.
        float left = Math.min(mOffset, mItemCount - 1) * cell;
        // The bar fills the bottom quarter of the height.
        canvas.drawRect(left, getHeight() - getHeight() / 4f, left + cell, getHeight(), mPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only scrolling moves the bar; onPageSelected leaves mOffset as it is.
        mOffset = position + positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
