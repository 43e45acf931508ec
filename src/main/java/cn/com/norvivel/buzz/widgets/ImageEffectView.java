/*
 * Draws the picture as usual, and whenever the view is pressed it fills a clipped rectangle over
 * it with a translucent colour read from the XML attributes.
 */
package cn.com.norvivel.buzz.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.com.norvivel.buzz.R;

/**
 * An ImageView that, while pressed, lays its effect colour over the picture, inset by
 * padding_left and padding_top on each side.
 */
public class ImageEffectView extends ImageView {
    private int effectColor;
    private int insetLeft;
    private int insetTop;

    public ImageEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageEffectView);
        effectColor = a.getColor(R.styleable.ImageEffectView_effect_color, Color.argb(0x55, 0, 0, 0));
        insetLeft = a.getDimensionPixelSize(R.styleable.ImageEffectView_padding_left, 0);
        insetTop = a.getDimensionPixelSize(R.styleable.ImageEffectView_padding_top, 0);
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws on each state change, so the overlay appears and disappears with the press.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isPressed()) {
            canvas.save();
            // The right and bottom edges mirror the left and top insets; save and restore keep the
            // clip from affecting later drawing.
            canvas.clipRect(insetLeft, insetTop, getWidth() - insetLeft, getHeight() - insetTop);
            canvas.drawColor(effectColor);
            canvas.restore();
        }
    }
}
