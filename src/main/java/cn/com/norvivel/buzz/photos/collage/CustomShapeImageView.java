/*
 * An ImageView that draws its image stretched with FIT_XY and clipped to a Shape, and that claims
 * touches only inside that shape. The constructor keeps the given shape and a copy made by
 * convertCoordinatesTo00. onDraw builds the clip path once from that copy, scaled from its border
 * rect to the view size, and onTouchEvent tests points in the same scaled space.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CustomShapeImageView extends ImageView {
    /**
     * Shape as given, returned by getShape.
     */
    private Shape shape;
    /**
     * Copy made by convertCoordinatesTo00, used for the clip path and for hit testing.
     */
    private Shape mShape;
    /**
     * Clip path, built on the first draw with a nonzero size and reused after that.
     */
    private Path  mPath;
    private Paint mPaint;

    public CustomShapeImageView(Context context, Shape shape) {
        super(context);
        this.shape = shape;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mShape = this.shape.convertCoordinatesTo00();

        setScaleType(ScaleType.FIT_XY);
    }

    public CustomShapeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomShapeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_XY);
    }


    public Shape getShape() {
        return shape;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // A 300 by 200 border rect in a 150 by 100 view gives ratios of 0.5, scaling the path into
        // view pixels; because mPath is then kept, a later resize does not rescale it.
        if (mPath == null && getWidth() > 0 && getHeight() > 0) {
            mPath = mShape.getPath();

            Rect borderRect = mShape.getBorderRect();
            float xRadio = getWidth() / (float) borderRect.width();
            float yRadio = getHeight() / (float) borderRect.height();
            scalePath(mPath, xRadio, yRadio, new PointF(0, 0));
        }
        if (mPath != null) {
            canvas.clipPath(mPath);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that containInBorder accepts, scaled from the view to the border rect as the
        // clip is, are consumed and do nothing else; the rest return false and go to views beneath.
        Rect borderRect = mShape.getBorderRect();
        return mShape.containInBorder(new PointF(event.getX() * borderRect.width() / getWidth(), event.getY() * borderRect.height() / getHeight()));
    }

    /**
     * Scales the path in place about anchor and returns the same object; a negative ratio, a null
     * anchor or a negative anchor coordinate leaves it unchanged.
     */
    private Path scalePath(Path path, float radioX, float radioY, PointF anchor) {
        if (path == null || radioX < 0 || radioY < 0 || anchor == null || anchor.x < 0 || anchor.y < 0) {
            return path;
        }
        Matrix m = new Matrix();
        m.postScale(radioX, radioY, anchor.x, anchor.y);
        path.transform(m);
        return path;
    }
}
