/*
 * Builds one TextView chip for each added Tag and places the chips in left-to-right rows that wrap
 * at the view's width. onMeasure and onLayout run the same wrapping walk, so a change to one must
 * be matched in the other, or chips land outside the measured height. Padding and margins are read
 * once from XML attributes at construction. A chip's click goes to the single listener with the
 * index its tag had when it was added.
 */
package cn.com.norvivel.buzz.tagview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.norvivel.buzz.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag chips laid out in rows that wrap, with lineMargin between rows and tagMargin between tags.
 * A tap on a chip goes to the OnTagClickListener with the tag and its position.
 */
public class TagView extends ViewGroup {
    /**
     * Stays parallel to the child views (tag i belongs to child i) as long as views are added only
     * through add.
     */
    private final List<Tag> tags = new ArrayList<Tag>();
    private OnTagClickListener listener;
    /**
     * Pixel sizes for the gap between rows, the gap between chips in a row, and the inner padding
     * of every chip; all default to 0.
     */
    private int lineMargin, tagMargin, padLeft, padRight, padTop, padBottom;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TagView);
        lineMargin = a.getDimensionPixelSize(R.styleable.TagView_lineMargin, 0);
        tagMargin = a.getDimensionPixelSize(R.styleable.TagView_tagMargin, 0);
        padLeft = a.getDimensionPixelSize(R.styleable.TagView_textPaddingLeft, 0);
        padRight = a.getDimensionPixelSize(R.styleable.TagView_textPaddingRight, 0);
        padTop = a.getDimensionPixelSize(R.styleable.TagView_textPaddingTop, 0);
        padBottom = a.getDimensionPixelSize(R.styleable.TagView_textPaddingBottom, 0);
        a.recycle();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        this.listener = listener;
    }

    public void add(final Tag tag) {
        // Taken before the add, so the first tag gets position 0; the click listener below
        // captures this value.
        final int position = tags.size();
        tags.add(tag);
        TextView chip = new TextView(getContext());
        chip.setText(tag.text);
        chip.setTextColor(tag.tagTextColor);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        chip.setPadding(padLeft, padTop, padRight, padBottom);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(tag.layoutColor);
        bg.setCornerRadius(tag.radius);
        // The outline is drawn in the text colour.
        bg.setStroke(tag.strokeWidth, tag.tagTextColor);
        chip.setBackground(bg);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the tags were added still
                // receives the taps.
                if (listener != null) {
                    listener.onTagClick(tag, position);
                }
            }
        });
        addView(chip);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each chip may be as wide as the whole view and as tall as it needs.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            // A row wraps only if it already holds a chip (x past the left padding), so a chip
            // wider than the room still gets a row of its own. Example: width 300, no padding,
            // tagMargin 10, chips 120 wide: x goes 0, then 130, then 260; the third chip would end
            // at 380 > 300, so it starts the next row.
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += rowHeight + lineMargin;
                rowHeight = 0;
            }
            // The margin is added after every chip, but the wrap test does not count the chip's
            // own trailing margin, so a chip may end flush with the right padding.
            x += child.getMeasuredWidth() + tagMargin;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The width is taken from the spec as given. The height is the bottom of the last row plus
        // the bottom padding, limited by the spec through resolveSize. With no chips it is just
        // the top plus bottom padding.
        setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the same wrap test as onMeasure against the width given here, so the rows match the
        // measured height when both widths are equal.
        int width = r - l;
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > width - getPaddingRight()) {
                x = getPaddingLeft();
                y += rowHeight + lineMargin;
                rowHeight = 0;
            }
            // Each chip sits at its row's top; a shorter chip is not centred in a taller row.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + tagMargin;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
