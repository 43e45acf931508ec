/*
 * Shape-clipped image view built on OperaleImageView, used by CollageViewGroup for its collage
 * slots and showing its image with CENTER_CROP. The clip path is built once from the shape copy
 * made by convertCoordinatesTo00, scaled to the view size. Touches reach OperaleImageView's own
 * handling only when they fall inside that shape.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import cn.com.norvivel.buzz.widgets.OperaleImageView;

public class CustomShapeOperaleImageView extends OperaleImageView {
    private Shape shape;
    private Shape mShape;
    private Path  mPath;
    private Paint mPaint;

    public CustomShapeOperaleImageView(Context context, Shape shape) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);

        this.shape = shape;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mShape = this.shape.convertCoordinatesTo00();
    }


    /**
     * Shape in template coordinates; CollageViewGroup reads its border rect to place and size this
     * view.
     */
    public Shape getShape() {
        return shape;
    }


    /**
     * Copy made by convertCoordinatesTo00, used for clipping and for touch tests.
     */
    public Shape getShapeBaseOn00() {
        return mShape;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Built once, when the view first has a size: the path is scaled from the border rect to
        // view pixels and is not rescaled after a later resize.
        if (mPath == null && getWidth() > 0 && getHeight() > 0) {
            mPath = mShape.getPath();

            Rect borderRect = mShape.getBorderRect();
            float xRadio = getWidth() / (float) borderRect.width();
            float yRadio = getHeight() / (float) borderRect.height();
            scalePath(mPath, xRadio, yRadio, new PointF(0, 0));
        }
        if (mPath != null) {
            // Before API 18, clipPath with a non-rectangular path is not supported on
            // hardware-accelerated canvases, so the view switches itself to a software layer.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && canvas.isHardwareAccelerated()) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            canvas.clipPath(mPath);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches inside the shape, scaled from the view to the border rect as the clip is,
        // reach OperaleImageView; returning false on a down outside it sends the rest of that
        // gesture elsewhere.
        Rect borderRect = getShapeBaseOn00().getBorderRect();
        if (getShapeBaseOn00().containInBorder(new PointF(event.getX() * borderRect.width() / getWidth(), event.getY() * borderRect.height() / getHeight()))) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Scales in place about anchor and returns the same path; a negative ratio or a null or
     * negative anchor leaves it untouched.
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
