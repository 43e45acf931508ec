/*
 * Holds one bitmap placed by a center, a scale and an angle, and turns touches into changes of
 * these. corners() rebuilds the shared matrix from these values and maps the bitmap's corners.
 * Drawing, hit tests and handle positions all use that matrix, so corners() must run before the
 * matrix is read. ACTION_DOWN picks a mode from where the finger lands; moves then change the
 * center, or the scale and angle; the release asks the host either to delete this view or to show
 * its border.
 */
package cn.com.norvivel.buzz.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import cn.com.norvivel.buzz.R;

/**
 * An image sticker over the photo: it covers its parent and draws its image around a center
 * point, scaled and rotated. With its border shown it is dragged by the image, rotated and zoomed
 * by the handle at the bottom right (or by two fingers) and deleted by the handle at the top left.
 * Without the border a tap on the image asks the host to show it. Touches outside the image go on
 * to the views below. The host Context implements DelSingleTouchView.
 */
public class DoubleTouchView extends View {

    /**
     * Implemented by the Context passed to the constructor.
     */
    public interface DelSingleTouchView {
        void delSingleTouchView(View view);

        void showBorder(DoubleTouchView view);
    }

    /**
     * The mode is chosen at ACTION_DOWN and kept for the whole gesture. NONE after a DOWN means a
     * touch on an image whose border is hidden.
     */
    private static final int STATUS_NONE = 0;
    private static final int STATUS_DRAG = 1;
    private static final int STATUS_ROTATE_ZOOM = 2;
    private static final int STATUS_DELETE = 3;

    private final DelSingleTouchView host;
    private final Drawable controlDrawable;
    private final Drawable delDrawable;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by corners(), onDraw and onImage; it holds the current placement only right after
     * corners() has run.
     */
    private final Matrix matrix = new Matrix();
    private Bitmap bitmap;
    /**
     * -1 marks the center as unset until the first onSizeChanged puts the image in the middle; a
     * later resize keeps the moved position.
     */
    private float centerX = -1, centerY = -1;
    private float scale = 1f;
    private float degree = 0f;
    private boolean showBorder = true;
    /**
     * True from an accepted ACTION_DOWN until UP or CANCEL.
     */
    private boolean beingTouched = false;
    private int status = STATUS_NONE;
    /**
     * The touch position of the previous event, and the distance and angle between two fingers at
     * the previous event.
     */
    private float lastX, lastY, lastFingerDistance, lastFingerAngle;

    public DoubleTouchView(Context context) {
        super(context);
        // Throws ClassCastException if the context does not implement DelSingleTouchView.
        host = (DelSingleTouchView) context;
        controlDrawable = getResources().getDrawable(R.drawable.tiger_frame_touch);
        delDrawable = getResources().getDrawable(R.drawable.tiger_frame_touch_del);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        // A 2dp outline, converted to pixels.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setImageResource(int resId) {
        // Decoded resources are already scaled to the screen density, so no extra scale is
        // applied.
        setImageBitamp(BitmapFactory.decodeResource(getResources(), resId), false);
    }

    /**
     * @param fromLocalOrAssets true for an image from storage or assets, drawn for 5x density;
     *                          false for a resource image, already scaled to the screen
     */
    public void setImageBitamp(Bitmap bitmap, boolean fromLocalOrAssets) {
        this.bitmap = bitmap;
        // The scale resets with every new image, while the center and angle stay. For files or
        // assets it is density / 5; for example, density 3.0 gives 0.6.
        scale = fromLocalOrAssets ? getResources().getDisplayMetrics().density / 5 : 1f;
        invalidate();
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    public boolean isBeingTouched() {
        return beingTouched;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fills whatever size the parent offers, so it can take touches anywhere over the photo.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (centerX < 0) {
            centerX = w / 2f;
            centerY = h / 2f;
        }
    }

    /** The image's four corners on the view: top left, top right, bottom right, bottom left. */
    private float[] corners() {
        matrix.reset();
        // Order matters: the bitmap's middle is moved to the origin, scaled and rotated around it,
        // and then moved to the center point.
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(degree);
        matrix.postTranslate(centerX, centerY);
        // Even indexes are x and odd ones are y. After mapping, c[0],c[1] is the rotated top left
        // and c[4],c[5] the rotated bottom right.
        float[] pts = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(pts);
        return pts;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so the view then shows nothing.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float[] c = corners();
        // Uses the matrix that corners() just left.
        canvas.drawBitmap(bitmap, matrix, null);
        if (showBorder) {
            for (int i = 0; i < 8; i += 2) {
                // Joins each corner to the next, with % 8 wrapping from the fourth corner back to
                // the first.
                canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], borderPaint);
            }
            drawHandle(canvas, delDrawable, c[0], c[1]);
            drawHandle(canvas, controlDrawable, c[4], c[5]);
        }
    }

    private void drawHandle(Canvas canvas, Drawable d, float x, float y) {
        // The handle is centred on the corner at its intrinsic size.
        int w = d.getIntrinsicWidth() / 2, h = d.getIntrinsicHeight() / 2;
        d.setBounds((int) x - w, (int) y - h, (int) x + w, (int) y + h);
        d.draw(canvas);
    }

    private boolean nearHandle(Drawable d, float hx, float hy, float x, float y) {
        // The hit radius is the handle's larger full side, twice the half-size it is drawn with.
        return Math.hypot(x - hx, y - hy) < Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight());
    }

    private boolean onImage(float x, float y) {
        Matrix inverse = new Matrix();
        // Called only to set matrix from the current center, scale and angle.
        corners();
        // Maps the touch back into bitmap pixels, so the inside test follows the rotation and
        // scale.
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // With no image the view takes no touches, so they pass to the views below.
        if (bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] c = corners();
                // Handles are checked before the image body and only while the border shows; where
                // both handles overlap, delete wins.
                if (showBorder && nearHandle(delDrawable, c[0], c[1], x, y)) {
                    status = STATUS_DELETE;
                } else if (showBorder && nearHandle(controlDrawable, c[4], c[5], x, y)) {
                    status = STATUS_ROTATE_ZOOM;
                } else if (onImage(x, y)) {
                    // With the border hidden, the gesture is tracked only to show the border on
                    // release; nothing moves.
                    status = showBorder ? STATUS_DRAG : STATUS_NONE;
                } else {
                    // A touch off the image and handles goes to the views below, and no later
                    // events of this gesture come here.
                    return false;
                }
                beingTouched = true;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch only while the border shows; further fingers do
                // not reset it.
                if (showBorder && event.getPointerCount() == 2) {
                    lastFingerDistance = fingerDistance(event);
                    lastFingerAngle = fingerAngle(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (showBorder && event.getPointerCount() == 2) {
                    float distance = fingerDistance(event), angle = fingerAngle(event);
                    // Guards the division when the two fingers started at the same point.
                    if (lastFingerDistance > 0) {
                        scale *= distance / lastFingerDistance;
                    }
                    // The angle change is not wrapped, so crossing atan2's ±180 line adds about
                    // 360 degrees, which is the same turn.
                    degree += angle - lastFingerAngle;
                    lastFingerDistance = distance;
                    lastFingerAngle = angle;
                } else if (status == STATUS_DRAG) {
                    // A drag moves the center by the finger's step since the last event.
                    centerX += x - lastX;
                    centerY += y - lastY;
                } else if (status == STATUS_ROTATE_ZOOM) {
                    // A handle drag scales by the ratio of the finger's distance from the center
                    // now and before, and turns by the change of its angle around the center.
                    // Example: a finger moving from 100 px to 150 px from the center multiplies
                    // the scale by 1.5.
                    double before = Math.hypot(lastX - centerX, lastY - centerY);
                    if (before > 0) {
                        scale *= (float) (Math.hypot(x - centerX, y - centerY) / before);
                    }
                    degree += (float) Math.toDegrees(Math.atan2(y - centerY, x - centerX)
                            - Math.atan2(lastY - centerY, lastX - centerX));
                }
                // Updated after every move, so each step is measured from the previous event.
                lastX = x;
                lastY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingTouched = false;
                // Deletion happens on UP or CANCEL, so a press that starts on the delete handle
                // deletes even if it slides off.
                if (status == STATUS_DELETE) {
                    host.delSingleTouchView(this);
                } else if (!showBorder) {
                    host.showBorder(this);
                }
                status = STATUS_NONE;
                break;
            default:
                break;
        }
        // Returning true for the accepted DOWN keeps the MOVE and UP events of that gesture coming
        // here.
        return true;
    }

    private float fingerDistance(MotionEvent event) {
        // Uses pointers 0 and 1 only.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    private float fingerAngle(MotionEvent event) {
        // The angle in degrees of the line from the second finger to the first, in -180..180.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
    }
}
