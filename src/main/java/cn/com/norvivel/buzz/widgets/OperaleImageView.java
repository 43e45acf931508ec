/*
 * Extends ImageView so that one finger pans the image and two fingers rotate and scale it, all by
 * editing one Matrix applied through setImageMatrix. The scale type a caller asks for is stored,
 * and the real one is forced to MATRIX. updateOrignalMatrix turns the stored type into a starting
 * matrix, and reset copies that into the working matrix when the bounds change, the image changes
 * after layout, the scale type changes, or a double tap lands on a changed image. Each matrix
 * update passes through checkAndAmendMatrix, which clamps the scale per axis to limits derived
 * from the starting matrix and pulls the image back if it drifts off the view.
 */
package cn.com.norvivel.buzz.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.security.InvalidParameterException;

public class OperaleImageView extends ImageView {

    private static final String TAG = "ZoomImageView";
    private float mDegree;
    /**
     * Angle in degrees of the line between the first two pointers at the last two-finger event;
     * each move rotates by the difference from it.
     */
    private float oldRotate;

    /**
     * Called from onTouchEvent on every ACTION_UP, whether or not the gesture moved the image.
     */
    public interface ZoomImageViewClickCallBack {
        public void zoomImageViewClickCallBack();
    }

    private ZoomImageViewClickCallBack callBack;
    /**
     * Working transform from drawable to view coordinates; gestures post onto it, and it is
     * applied after clamping.
     */
    private Matrix matrix = new Matrix();
    /**
     * Starting fit for the current scale type and view size, rebuilt by updateOrignalMatrix; reset
     * copies it, and the zoom limits scale with it.
     */
    private Matrix mOrignalMatrix = new Matrix();
    /**
     * -1 in both coordinates means there is no previous position, so the next one-finger move
     * takes its own point as the start and moves by zero.
     */
    private float lastXMove = -1;
    private float lastYMove = -1;
    /**
     * Finger spacing at the last two-finger event; the next move scales by the new spacing divided
     * by this.
     */
    private double lastFingerDis;
    /**
     * Pivot for two-finger rotate and scale: the drawable center mapped through the matrix when
     * the second finger went down, kept for the whole pinch.
     */
    private PointF centerP;

    private boolean editable = true;// 是否可以编辑
    private boolean isBeingTouched = false;// 是否正处在触摸状态
    /**
     * Path length of one-finger pans since ACTION_DOWN; under 2 pixels the gesture counts as a
     * tap.
     */
    private float totalDistanceMoved;
    private long lastClickTime = -1;

    /**
     * Absolute per-axis scale bounds, set by updateZoomLimit as the ratios times the starting
     * scale; ratios 0.5 and 3 on a starting scale of 2 give bounds 1 and 6.
     */
    private float MIN_ZOOM_X = -1;
    private float MIN_ZOOM_Y = -1;
    private float MAX_ZOOM_X = -1;
    private float MAX_ZOOM_Y = -1;
    /**
     * Limits relative to the starting fit; while MAX_ZOOM_RATIO is not positive, as with the
     * initial -1, checkAndAmendMatrix skips scale clamping.
     */
    private float MIN_ZOOM_RATIO = -1;
    private float MAX_ZOOM_RATIO = -1;
    /**
     * Type reported by getScaleType and used to build the starting fit; after init the ImageView
     * itself runs with MATRIX.
     */
    private ScaleType mScaleType = ScaleType.CENTER_CROP;
    private boolean inited = false;

    public OperaleImageView(Context context) {
        this(context, null);
    }

    public OperaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OperaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Bounds at the last refit; the layout listener resets only when one of them differs.
     */
    private int lastTop, lastRight, lastBottom, lastLeft;

    /**
     * A type set while the superclass constructor ran went through setScaleType's not-inited
     * branch, so super.getScaleType returns it here before the switch to MATRIX. The flag keeps
     * the layout listener from being registered twice.
     */
    private void init() {
        if (!inited) {
            mScaleType = super.getScaleType();
            super.setScaleType(ScaleType.MATRIX);
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // Comparing all four edges skips layout passes that leave the view in
                            // place, so a user's pan and zoom survive unrelated layouts.
                            if ((getTop() != lastTop || getBottom() != lastBottom
                                    || getLeft() != lastLeft || getRight() != lastRight)) {
                                reset();
                                lastTop = getTop();
                                lastRight = getRight();
                                lastBottom = getBottom();
                                lastLeft = getLeft();
                            }
                        }
                    });
            inited = true;
        }
    }

    public void setCallBack(ZoomImageViewClickCallBack callBack) {
        this.callBack = callBack;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isBeingTouched() {
        return isBeingTouched;
    }

    /**
     * Always returns true so the view gets the whole gesture; moves apply only when editable,
     * while taps, double taps and the callback work either way.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            // A new gesture clears the tap distance and the pan baseline, so the first move does
            // not jump from the previous gesture's last point.
            case MotionEvent.ACTION_DOWN:
                isBeingTouched = true;
                totalDistanceMoved = 0;
                lastXMove = -1;
                lastYMove = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger going down starts a pinch: pivot, spacing and angle are
                // taken here as baselines so later moves apply relative changes.
                if (event.getPointerCount() == 2) {
                    centerP = getCenterPoint(matrix);
                    lastFingerDis = distanceBetweenFingers(event);
                    oldRotate = getRotate(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When one of two fingers lifts, the pan baseline is cleared so the remaining
                // finger starts fresh instead of jumping by the gap to where pointer 0 was.
                if (event.getPointerCount() == 2) {
                    lastXMove = -1;
                    lastYMove = -1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (editable && event.getPointerCount() == 1) {// 单手指滑动
                    float xMove = event.getX();
                    float yMove = event.getY();
                    float movedDistanceX = 0;
                    float movedDistanceY = 0;
                    if (lastXMove == -1 && lastYMove == -1) {
                        lastXMove = xMove;
                        lastYMove = yMove;
                    }
                    movedDistanceX = xMove - lastXMove;
                    movedDistanceY = yMove - lastYMove;
                    matrix.postTranslate(movedDistanceX, movedDistanceY);
                    aMendAndSetMatrix(matrix);
                    lastXMove = xMove;
                    lastYMove = yMove;
                    // Adds the raw finger delta, not the clamped one, so a drag counts as movement
                    // even when the matrix could not follow.
                    totalDistanceMoved += Math.sqrt((movedDistanceX * movedDistanceX)
                            + (movedDistanceY * movedDistanceY));
                } else if (editable && event.getPointerCount() == 2) {// 双指旋转放大缩小
                    float rotate = getRotate(event);
                    // Rotates by the change in finger angle about the pinch pivot; a line at 30
                    // degrees turning to 45 rotates the image by 15.
                    matrix.postRotate((rotate - oldRotate) % 360, centerP.x, centerP.y);
                    double fingerDis = distanceBetweenFingers(event);
                    // Ratio of spacings, such as 200 px growing to 250 px giving 1.25, posted on
                    // top of earlier steps so the zoom compounds.
                    float scaledRatio = (float) (fingerDis / lastFingerDis);
                    matrix.postScale(scaledRatio, scaledRatio, centerP.x, centerP.y);
                    aMendAndSetMatrix(matrix);
                    // Baselines advance on each event so every step applies only the change since
                    // the previous one.
                    lastFingerDis = fingerDis;
                    oldRotate = rotate;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (event.getPointerCount() == 1) {
                    isBeingTouched = false;
                }

                if (callBack != null) {
                    callBack.zoomImageViewClickCallBack();
                }

                long time = System.currentTimeMillis();
                // A tap is an up after less than 2 pixels of panning; two taps under 200 ms apart
                // restore the starting fit if the matrix differs from it. Every tap updates
                // lastClickTime, so a third quick tap pairs with the second.
                if (totalDistanceMoved < 2) {
                    if (lastClickTime != -1 && time - lastClickTime < 200) {// 双击
                        if (mOrignalMatrix != null && !mOrignalMatrix.equals(matrix)) {
                            reset();
                        }
                    }
                    lastClickTime = time;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Before init, during super construction, the type goes straight to ImageView; after it,
        // the type is only stored and drives a refit while the real type stays MATRIX.
        if (inited) {
            mScaleType = scaleType;
            super.setScaleType(ScaleType.MATRIX);
            reset();
        } else {
            super.setScaleType(scaleType);
        }
    }

    @Override
    public ScaleType getScaleType() {
        return mScaleType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image set after layout gets the initial fit at once, as layout refits only when
        // the bounds change. The super constructor can call this before init.
        if (inited && getWidth() > 0) {
            reset();
        }
    }

    /**
     * Ratios are relative to the starting fit, so 1 means the size the scale type gives. Equal
     * bounds are allowed; unchanged ones return early, otherwise the bounds are recomputed and the
     * current matrix is clamped at once.
     */
    public void setZoomRatioLimit(float MIN_ZOOM_RATIO, float MAX_ZOOM_RATIO) {
        if (MAX_ZOOM_RATIO < MIN_ZOOM_RATIO) {
            throw new InvalidParameterException("MAX_ZOOM_RATIO < MIN_ZOOM_RATIO");
        }
        if (this.MIN_ZOOM_RATIO == MIN_ZOOM_RATIO && this.MAX_ZOOM_RATIO == MAX_ZOOM_RATIO) {
            return;
        }
        this.MIN_ZOOM_RATIO = MIN_ZOOM_RATIO;
        this.MAX_ZOOM_RATIO = MAX_ZOOM_RATIO;
        updateZoomLimit();
        aMendAndSetMatrix(matrix);
    }

    private void updateZoomLimit() {
        if (mOrignalMatrix == null) {
            MIN_ZOOM_X = MIN_ZOOM_RATIO;
            MIN_ZOOM_Y = MIN_ZOOM_RATIO;
            MAX_ZOOM_X = MAX_ZOOM_RATIO;
            MAX_ZOOM_Y = MAX_ZOOM_RATIO;
        } else {
            // Uses the starting matrix's per-axis scale; a start with scales 2 and 3 and ratios 1
            // to 4 gives X bounds 2 to 8 and Y bounds 3 to 12.
            float scaleX = getScaleX(mOrignalMatrix);
            float scaleY = getScaleY(mOrignalMatrix);
            MIN_ZOOM_X = MIN_ZOOM_RATIO * scaleX;
            MIN_ZOOM_Y = MIN_ZOOM_RATIO * scaleY;
            MAX_ZOOM_X = MAX_ZOOM_RATIO * scaleX;
            MAX_ZOOM_Y = MAX_ZOOM_RATIO * scaleY;
        }
    }

    public float getMAX_ZOOM_RATIO() {
        return MAX_ZOOM_RATIO;
    }

    public float getMIN_ZOOM_RATIO() {
        return MIN_ZOOM_RATIO;
    }

    /**
     * Discards any user transform; if the view has no size or image yet, the previous starting
     * matrix is reused.
     */
    private void reset() {
        updateOrignalMatrix();
        matrix.set(mOrignalMatrix);
        aMendAndSetMatrix(matrix);
    }

    private int getImageViewWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getImageViewHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void updateOrignalMatrix() {
        // Without a size or drawable no fit can be computed, so the previous matrix and limits are
        // kept.
        if (getWidth() <= 0 || getHeight() <= 0 || getDrawable() == null) {
            return;
        }

        float viewWidth = getImageViewWidth();
        float viewHeight = getImageViewHeight();

        int drawableWidth = getDrawableWidth(0);
        int drawableHeight = getDrawableHeight(0);

        mOrignalMatrix.reset();

        float widthScale = viewWidth / drawableWidth;
        float heightScale = viewHeight / drawableHeight;

        if (mScaleType == ScaleType.CENTER) {
            mOrignalMatrix.postTranslate((viewWidth - drawableWidth) / 2F, (viewHeight
                    - drawableHeight) / 2F);

        } else if (mScaleType == ScaleType.CENTER_CROP) {
            // The larger ratio covers the view: a 1000x500 image in a 500x500 view gets max(0.5,
            // 1) = 1 and an X offset of (500 - 1000) / 2 = -250.
            float scale = Math.max(widthScale, heightScale);
            mOrignalMatrix.postScale(scale, scale);
            mOrignalMatrix.postTranslate((viewWidth - (drawableWidth * scale)) / 2F,
                    (viewHeight - (drawableHeight * scale)) / 2F);

        } else if (mScaleType == ScaleType.CENTER_INSIDE) {
            // Never enlarges: the scale is capped at 1, so a 200x100 image in a 500x500 view stays
            // at 1 with offsets 150 and 200.
            float scale = Math.min(1.0F, Math.min(widthScale, heightScale));
            mOrignalMatrix.postScale(scale, scale);
            mOrignalMatrix.postTranslate((viewWidth - (drawableWidth * scale)) / 2F,
                    (viewHeight - (drawableHeight * scale)) / 2F);

        } else {
            // The FIT_ types map the whole drawable rect onto the view rect; MATRIX and any other
            // type leave the starting matrix as identity.
            RectF mTempSrc = new RectF(0, 0, drawableWidth, drawableHeight);
            RectF mTempDst = new RectF(0, 0, viewWidth, viewHeight);
            switch (mScaleType) {
                case FIT_CENTER:
                    mOrignalMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.CENTER);
                    break;
                case FIT_START:
                    mOrignalMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.START);
                    break;
                case FIT_END:
                    mOrignalMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.END);
                    break;
                case FIT_XY:
                    mOrignalMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.FILL);
                    break;
                default:
                    break;
            }
        }

        // Limits are recalculated whenever the fit changes, since they are relative to it.
        updateZoomLimit();
    }

    /**
     * Clamps the passed matrix in place before applying it, so the working matrix keeps the
     * corrected values and later gesture steps build on them.
     */
    private void aMendAndSetMatrix(Matrix matrix) {
        checkAndAmendMatrix(matrix);
        setImageMatrix(matrix);
    }

    /**
     * Length of the first column, which stays the X scale under rotation; scale 2 rotated 90
     * degrees stores 0 and 2 there and still gives 2.
     */
    private float getScaleX(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.sqrt((float) Math.pow(values[0], 2)
                + (float) Math.pow(values[3], 2));
    }

    /**
     * Length of the second column, the Y scale, measured the same way.
     */
    private float getScaleY(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return (float) Math.sqrt((float) Math.pow(values[4], 2)
                + (float) Math.pow(values[1], 2));
    }

    /**
     * An axis below or above its bound is scaled back to it along that view axis about the mapped
     * center; X scale 0.4 with MIN_ZOOM_X 1 posts a factor of 2.5 on X only.
     */
    private void checkAndAmendMatrix(Matrix matrix) {
        if (MAX_ZOOM_RATIO > 0) {
            PointF centerP = getCenterPoint(matrix);
            float scaleX = getScaleX(matrix);
            float scaleY = getScaleY(matrix);
            if (scaleX < MIN_ZOOM_X) {
                matrix.postScale(MIN_ZOOM_X / scaleX, 1, centerP.x, centerP.y);
            }
            if (scaleY < MIN_ZOOM_Y) {
                matrix.postScale(1, MIN_ZOOM_Y / scaleY, centerP.x, centerP.y);
            }
            if (scaleX > MAX_ZOOM_X) {
                matrix.postScale(MAX_ZOOM_X / scaleX, 1, centerP.x, centerP.y);
            }
            if (scaleY > MAX_ZOOM_Y) {
                matrix.postScale(1, MAX_ZOOM_Y / scaleY, centerP.x, centerP.y);
            }
        }

        // amend position
        float initPosRatio = 1f / 3f;
        // The axis-aligned bounds of the mapped drawable, even when rotated, are what the position
        // checks test.
        RectF border = getBorderRect(matrix);

        // Keeps a third of the smaller intrinsic side visible, or a third of the box side when
        // that is less; a 900x600 image gives 200, and a box 300 px wide allows only 100 on X. 300
        // is used for a missing or unsized drawable.
        float offset = Math.min(getDrawableWidth(300), getDrawableHeight(300)) * initPosRatio;

        float maxXOffset;
        if (border.width() * initPosRatio > offset) {
            maxXOffset = offset;
        } else {
            maxXOffset = border.width() * initPosRatio;
        }

        float maxYOffset;
        if (border.height() * initPosRatio > offset) {
            maxYOffset = offset;
        } else {
            maxYOffset = border.height() * initPosRatio;
        }

        // A right edge left of maxXOffset is shifted right until that much shows; the next three
        // checks do the same for the other edges against the view width and height.
        if (border.right < maxXOffset) {
            matrix.postTranslate(maxXOffset - border.right, 0);
        }
        if (border.left > getWidth() - maxXOffset) {
            matrix.postTranslate(getWidth() - maxXOffset - border.left, 0);
        }
        if (border.bottom < maxYOffset) {
            matrix.postTranslate(0, maxYOffset - border.bottom);
        }
        if (border.top > getHeight() - maxYOffset) {
            matrix.postTranslate(0, getHeight() - maxYOffset - border.top);
        }

    }

    /**
     * Intrinsic width, or the default when there is no drawable or it reports zero or less.
     */
    public int getDrawableWidth(int defWidth) {
        if (getDrawable() == null) {
            return defWidth;
        }
        int width = getDrawable().getIntrinsicWidth();
        if (width <= 0) {
            width = defWidth;
        }
        return width;
    }

    public int getDrawableHeight(int defHeight) {
        if (getDrawable() == null) {
            return defHeight;
        }
        int height = getDrawable().getIntrinsicHeight();
        if (height <= 0) {
            height = defHeight;
        }
        return height;
    }

    /**
     * Mapped bounds of the whole drawable in view coordinates.
     */
    private RectF getBorderRect(Matrix matrix) {
        RectF rect = new RectF(0, 0, getDrawableWidth(0), getDrawableHeight(0));
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * Drawable center in view coordinates, used as the pivot for pinches and for scale clamping.
     */
    private PointF getCenterPoint(Matrix matrix) {
        float[] points = new float[] {
                getDrawableWidth(0) / 2, getDrawableHeight(0) / 2
        };
        matrix.mapPoints(points);
        return new PointF(points[0], points[1]);
    }

    private double distanceBetweenFingers(MotionEvent event) {
        float disX = Math.abs(event.getX(0) - event.getX(1));
        float disY = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * Angle of the vector from pointer 1 to pointer 0, in degrees from -180 to 180.
     */
    private float getRotate(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);

    }

}
