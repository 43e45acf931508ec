/*
 * Lays its children out in a row and turns touches on them into item clicks, long presses, double
 * taps and drag-to-reorder. Every event goes first to a GestureDetector, whose callbacks report
 * taps and, after a short still press on a child, arm a drag. dispatchTouchEvent then starts the
 * drag once an armed press moves past the touch slop, and dragTo shifts the child one slot at a
 * time. While dragging, the children get no events and the parent is asked not to intercept; up or
 * cancel ends the drag through dragCancel.
 */
package cn.com.norvivel.buzz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * 可拖动排序的水平列表：子项的单击、长按、双击，按住片刻后横向拖动可与相邻子项换位。
 */
public class DraggableHorizonLinearLayout extends LinearLayout {

    public interface OnRearrangeListener {
        void onRearrange(View child, int newIndex);
    }

    public interface OnDoubleTapListener {
        void onDoubleTab(int position);
    }

    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private OnRearrangeListener onRearrangeListener;
    private OnDoubleTapListener onDoubleTapListener;

    private GestureDetector gestureDetector;
    // 按下的子项；按住片刻(onShowPress)后可拖动
    private View touchedChild;
    /**
     * Set by onShowPress only for a press that began on a child, and cleared on each down, on long
     * press and in dragCancel, so a drag can start only between those two moments.
     */
    private boolean dragArmed;
    /**
     * Non-null exactly while a drag runs; it decides whether moves and ups are consumed here.
     */
    private View dragChild;
    private int dragStartIndex;
    private float downX;
    private int touchSlop;

    public DraggableHorizonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (touchedChild != null) {
                    dragArmed = true;
                    requestParentDisallowIntercept(true);
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout passes with no second tap, so a double
                // tap never also reports a click.
                View child = findChildAt(e.getX());
                if (child != null && onItemClickListener != null) {
                    int index = indexOfChild(child);
                    onItemClickListener.onItemClick(null, child, index, index);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                View child = findChildAt(e.getX());
                if (child != null && onDoubleTapListener != null) {
                    onDoubleTapListener.onDoubleTab(indexOfChild(child));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = touchedChild;
                dragArmed = false;
                // Disarming here means moving after a long press does not drag; the listener is
                // skipped once a drag has started.
                if (child != null && dragChild == null && onItemLongClickListener != null) {
                    int index = indexOfChild(child);
                    onItemLongClickListener.onItemLongClick(null, child, index, index);
                }
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    public void setOnRearrangeListener(OnRearrangeListener listener) {
        onRearrangeListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        onDoubleTapListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, including those consumed below, so its tap and press
        // timers follow the whole gesture.
        gestureDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragArmed = false;
                // Null when the press lands in padding or a gap, which keeps onShowPress from
                // arming a drag.
                touchedChild = findChildAt(downX);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragChild == null && dragArmed && touchedChild != null
                        && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev);
                }
                if (dragChild != null) {
                    dragTo(ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragChild != null) {
                    dragCancel();
                    return true;
                }
                requestParentDisallowIntercept(false);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning true makes this layout the touch target even when no child takes the down, so
        // the later moves and the up still arrive here.
        return true;
    }

    private void startDrag(MotionEvent ev) {
        dragChild = touchedChild;
        dragStartIndex = indexOfChild(dragChild);
        // 被拖动的子项成为当前项
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(null, dragChild, dragStartIndex, dragStartIndex);
        }
        // 子项不再收到本次触摸
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    /**
     * 按拖动距离逐个与相邻子项换位，每次换位先通知被挤开的子项，再通知被拖动的子项。
     */
    private void dragTo(float offset) {
        int slotWidth = dragChild.getWidth();
        // The width is zero before layout, and dividing by it would give an infinite target.
        if (slotWidth <= 0) {
            return;
        }
        // Worked example: slot width 100, start index 1, offset 160 gives round(1.6) + 1 = 3, then
        // clamped to the last index; every neighbour is counted as wide as the dragged child.
        int target = Math.round(offset / slotWidth) + dragStartIndex;
        target = Math.max(0, Math.min(getChildCount() - 1, target));
        int index = indexOfChild(dragChild);
        while (index != target) {
            int next = index + (target > index ? 1 : -1);
            View other = getChildAt(next);
            // Removing first and then inserting at next leaves the neighbour at index in either
            // direction, which is the index reported for it.
            removeViewAt(index);
            addView(dragChild, next);
            if (onRearrangeListener != null) {
                onRearrangeListener.onRearrange(other, index);
                onRearrangeListener.onRearrange(dragChild, next);
            }
            index = next;
        }
        // Subtracts the slots already moved so the child stays under the finger: in the example,
        // 160 - 2 * 100 = -40.
        dragChild.setTranslationX(offset - (index - dragStartIndex) * slotWidth);
    }

    /**
     * 结束拖动：被拖动的子项回到它现在的位置。
     */
    public void dragCancel() {
        if (dragChild != null) {
            dragChild.setTranslationX(0);
            dragChild = null;
        }
        dragArmed = false;
        touchedChild = null;
        requestParentDisallowIntercept(false);
    }

    /**
     * 水平滚动dx像素；放在HorizontalScrollView中时滚动的是外层。
     */
    public void scrollBy(int dx) {
        ViewParent parent = getParent();
        if (parent instanceof HorizontalScrollView) {
            ((HorizontalScrollView) parent).smoothScrollBy(dx, 0);
        } else {
            // This is View.scrollBy(int, int), which scrolls this layout's own content, not a call
            // back into this method.
            scrollBy(dx, 0);
        }
    }

    private View findChildAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return child;
            }
        }
        return null;
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
