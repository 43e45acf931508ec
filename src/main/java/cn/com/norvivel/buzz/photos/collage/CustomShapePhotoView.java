/*
 * A PhotoView whose drawing is clipped to a Shape and whose touches go through
 * CustomShapePhotoViewAttacher, which passes on only touches inside the shape. The Shape
 * constructor chains to the three-argument constructor, which sets CENTER_CROP, and then stores
 * the shape and its copy made by convertCoordinatesTo00. The clip path is built on the first draw,
 * scaled from the shape's border rect to the view size.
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

import uk.co.senab.photoview.PhotoView;

public class CustomShapePhotoView extends PhotoView {
    private Shape shape;
    private Shape mShape;
    private Path  mPath;
    private Paint mPaint;
    /**
     * shape and mShape are assigned only after the chained constructor returns, so anything the
     * superclass runs during construction sees them as null.
     */
    public CustomShapePhotoView(Context context, Shape shape) {
        this(context,null,0);
        this.shape = shape;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mShape = this.shape.convertCoordinatesTo00();
    }

    public CustomShapePhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CustomShapePhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        setScaleType(ScaleType.CENTER_CROP);
    }


    public Shape getShape() {
        return shape;
    }


    public Shape getShapeBaseOn00() {
        return mShape;
    }

    @Override
    protected void init() {
        if (null == mAttacher || null == mAttacher.getImageView()) {
            mAttacher = new CustomShapePhotoViewAttacher(this);
        }

        if (null != mPendingScaleType) {
            setScaleType(mPendingScaleType);
            mPendingScaleType = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built once, when the view first has a size: a 300 by 200 border rect in a 600 by 400
        // view scales the path by 2 in each axis.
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
