/*
 * Keeps a current index into a NumericWheelAdapter and draws that item with the label between its
 * two neighbours, one row height apart. setCurrentItem wraps or clamps every index it is given,
 * touch moves feed it the drag distance in rows, and the scrolling listeners hear of each down and
 * of each up or cancel.
 */
package cn.com.norvivel.buzz.widgets.datepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of values: the current one in the middle with its label, its neighbours above and
 * below. Dragging up or down by one row turns it by one item; a cyclic wheel wraps around its
 * ends, another stops at them.
 */
public class WheelView extends View {
    /**
     * The number of rows whose height onMeasure asks for.
     */
    private static final int VISIBLE_ROWS = 3;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnWheelScrollListener> listeners = new ArrayList<OnWheelScrollListener>();
    private NumericWheelAdapter adapter;
    private String label = "";
    private boolean cyclic;
    private int currentItem;
    private float rowHeight;
    private float dragStartY;
    private int dragStartItem;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        // A row is twice the 18sp text size, so three rows need six text heights.
        rowHeight = paint.getTextSize() * 2;
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        this.adapter = adapter;
        // Re-applies the current index so it fits the new adapter's range.
        setCurrentItem(currentItem);
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        // Takes effect on the next setCurrentItem; the current index is not re-normalised here.
        this.cyclic = cyclic;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        listeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count > 0) {
            // With 12 items, a cyclic wheel turns -1 into 11 and 13 into 1, while a non-cyclic one
            // turns 13 into 11. Without an adapter or items, the index is kept as given.
            index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(count - 1, index));
        }
        currentItem = index;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((int) (rowHeight * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        int count = adapter.getItemsCount();
        // Adding a third of the text size lowers the baseline so the middle text sits roughly
        // centred.
        float centerY = getHeight() / 2f + paint.getTextSize() / 3;
        for (int offset = -1; offset <= 1; offset++) {
            int index = currentItem + offset;
            if (cyclic) {
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                // A non-cyclic wheel leaves the row past an end empty.
                continue;
            }
            paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
            String text = adapter.getItem(index) + (offset == 0 ? label : "");
            canvas.drawText(text, getWidth() / 2f, centerY + offset * rowHeight, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                dragStartItem = currentItem;
                for (OnWheelScrollListener l : listeners) {
                    l.onScrollingStarted(this);
                }
                // Consuming the down is needed to receive the moves; listeners hear a start even
                // if the finger never moves.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Computed from the drag start rather than step by step, so rounding never builds
                // up; dragging up 1.4 rows turns the wheel one item forward.
                setCurrentItem(dragStartItem + Math.round((dragStartY - event.getY()) / rowHeight));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                for (OnWheelScrollListener l : listeners) {
                    l.onScrollingFinished(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
