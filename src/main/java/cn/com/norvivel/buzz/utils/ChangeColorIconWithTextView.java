/*
 * Draws a tab as a square icon with its label centred below it, and cross-fades between two looks
 * by one value in 0..1 set from outside. At 0 the plain icon and a grey label are fully opaque; at
 * 1 icon_target and the label in the configured colour are. In between, both layers are drawn with
 * alphas that add up to 255.
 */
package cn.com.norvivel.buzz.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.com.norvivel.buzz.R;

/**
 * A tab: an icon over a text. setIconAlpha(0..1) fades the icon into icon_target and the text into
 * color, so two tabs cross-fade while the pager between them scrolls.
 */
public class ChangeColorIconWithTextView extends View {
    private int mColor;
    private Drawable mIcon, mIconTarget;
    private String mText;
    /**
     * Starts at 0, so an untouched tab shows the plain icon and grey text.
     */
    private float mAlpha;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBound = new Rect();

    public ChangeColorIconWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorIconView);
        mColor = a.getColor(R.styleable.ChangeColorIconView_color, Color.RED);
        // mutate gives this view its own drawable state, so setAlpha here does not change the same
        // icon shown by other views.
        mIcon = mutate(a.getDrawable(R.styleable.ChangeColorIconView_icon));
        mIconTarget = mutate(a.getDrawable(R.styleable.ChangeColorIconView_icon_target));
        mText = a.getString(R.styleable.ChangeColorIconView_text);
        // The default text size is 12sp converted to pixels.
        mTextPaint.setTextSize(a.getDimension(R.styleable.ChangeColorIconView_text_size,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())));
        a.recycle();
        if (mText == null) {
            mText = "";
        }
        // Clickable, so the view gets press and click handling like a button.
        setClickable(true);
    }

    private static Drawable mutate(Drawable d) {
        return d == null ? null : d.mutate();
    }

    public void setIconAlpha(float alpha) {
        mAlpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBound);
        // The icon is a square whose side is the smaller of the inner width and the inner height
        // left after the text. Example: a 100x120 view with no padding and text 20 px high gives
        // side min(100, 100) = 100.
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom() - mTextBound.height());
        // Centred horizontally in the full width; padding only shrinks the side.
        Rect iconRect = new Rect((getWidth() - size) / 2, getPaddingTop(), (getWidth() + size) / 2, getPaddingTop() + size);
        // ceil keeps any alpha above 0 visible. Example: 0.5 gives 128 for the target layers and
        // 127 for the plain ones.
        int alpha = (int) Math.ceil(255 * mAlpha);
        if (mIcon != null) {
            mIcon.setBounds(iconRect);
            mIcon.setAlpha(255 - alpha);
            mIcon.draw(canvas);
        }
        if (mIconTarget != null) {
            mIconTarget.setBounds(iconRect);
            mIconTarget.setAlpha(alpha);
            mIconTarget.draw(canvas);
        }
        float x = (getWidth() - mTextBound.width()) / 2f;
        // drawText takes the baseline, so the text's height is added below the icon.
        float y = iconRect.bottom + mTextBound.height();
        // setColor also resets the paint's alpha, so setAlpha must come after it on both passes.
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setAlpha(255 - alpha);
        canvas.drawText(mText, x, y, mTextPaint);
        mTextPaint.setColor(mColor);
        mTextPaint.setAlpha(alpha);
        canvas.drawText(mText, x, y, mTextPaint);
    }
}
