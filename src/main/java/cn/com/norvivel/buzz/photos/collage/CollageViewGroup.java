/*
 * Lays out a photo collage: a template supplies a reference size, one shape-clipped slot per image
 * and a frame bitmap drawn over them. setTemplate clears the children, builds one
 * CustomShapeOperaleImageView per slot and adds each one scaled from template size to this group's
 * size, then adds the frame last so it sits on top. If the group has no size yet, the slots stay
 * only in mCustomShapeImageViews until onSizeChanged adds them and raises the frame again. Bitmaps
 * go into slots by index through loadImageBitmaps or the setImage methods, which need setTemplate
 * to have run first.
 */
package cn.com.norvivel.buzz.photos.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

public class CollageViewGroup extends RelativeLayout {
    private static final String TAG = "CollageViewGroup";
    private CollageTemplate               mTemplate;
    /**
     * One view per template image slot, at the same index as getImageParams; an entry is null when
     * its slot type yields no shape, and the array stays null until setTemplate builds it.
     */
    private CustomShapeOperaleImageView[] mCustomShapeImageViews;


    public CollageViewGroup(Context context) {
        super(context);
    }

    public CollageViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * load image bitmaps from path given
     * <p/>
     * if there are not enough images, the paths are reused in order
     *
     * @param bitmapPaths all the image paths
     */
    public void loadImageBitmaps(String[] bitmapPaths) {
        if (bitmapPaths == null || bitmapPaths.length <= 0) {
            return;
        }
        if (mTemplate == null) {
            Log.e(TAG, "template is not set yet!");
            return;
        }

        // idx walks the paths and wraps with the modulo, so 3 slots with 2 paths take paths 0, 1,
        // 0; a path that is empty, missing, zero-length or fails to decode leaves that slot's
        // current image as it is but still uses up its turn.
        int idx = 0;
        for (int i = 0; i < mTemplate.getImageCount(); i++) {
            idx %= bitmapPaths.length;
            if (!TextUtils.isEmpty(bitmapPaths[idx])) {
                File file = new File(bitmapPaths[idx]);
                if (file.exists() && file.length() > 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(bitmapPaths[idx]);
                    // decodeFile returns null when the file cannot be decoded as an image.
                    if (bitmap == null || bitmap.isRecycled()) {
                        Log.e(TAG, "bitmap decode failed from " + bitmapPaths[idx]);
                    } else {
                        setImageBitmap(i, bitmap);
                    }
                }
            }

            idx++;
        }
    }

    public void setImageBitmap(int idx, Bitmap bitmap) {
        if (mCustomShapeImageViews == null || mCustomShapeImageViews.length <= 0) {
            return;
        }

        // Out-of-range indexes are clamped, not rejected: -2 goes to slot 0, and 7 on a 3-slot
        // group goes to slot 2.
        if (idx < 0) {
            idx = 0;
        }
        if (idx > mCustomShapeImageViews.length - 1) {
            idx = mCustomShapeImageViews.length - 1;
        }
        mCustomShapeImageViews[idx].setImageBitmap(bitmap);
    }

    public void setImageDrawable(int idx, Drawable drawable) {
        if (mCustomShapeImageViews == null || mCustomShapeImageViews.length <= 0) {
            return;
        }

        // Same clamping as setImageBitmap.
        if (idx < 0) {
            idx = 0;
        }
        if (idx > mCustomShapeImageViews.length - 1) {
            idx = mCustomShapeImageViews.length - 1;
        }
        mCustomShapeImageViews[idx].setImageDrawable(drawable);
    }

    public void setImageResource(int idx, int resId) {
        if (mCustomShapeImageViews == null || mCustomShapeImageViews.length <= 0) {
            return;
        }

        // Same clamping as setImageBitmap.
        if (idx < 0) {
            idx = 0;
        }
        if (idx > mCustomShapeImageViews.length - 1) {
            idx = mCustomShapeImageViews.length - 1;
        }
        mCustomShapeImageViews[idx].setImageResource(resId);
    }


    public CollageTemplate getTemplate() {
        return mTemplate;
    }

    /**
     * Replacing the template discards every child, including images already set; slots are added
     * now only if the group already has a size, and the frame is added after them so it draws on
     * top.
     */
    public void setTemplate(CollageTemplate template) {
        mTemplate = template;

        removeAllViews();
        initCustomShapeImageViews();
        initCollageFrame();
    }

    /**
     * A template set before this group had a size has its slot views built but not added; they
     * are added once the first size is known, below the frame.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Acts only on the first change from no size to a size; later resizes do not re-place the
        // slots.
        if (oldw <= 0 || oldh <= 0) {
            // Deferred with post so that children are not added while the layout pass that
            // reported the size is still running.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mTemplate == null || mCustomShapeImageViews == null || getChildCount() <= 0) {
                        return;
                    }
                    // The frame is the last child because setTemplate adds it after any slots that
                    // could already be placed.
                    View frame = getChildAt(getChildCount() - 1);
                    Point size = mTemplate.getSizeOfTheTemplate(getContext());
                    for (int i = 0; i < mCustomShapeImageViews.length; i++) {
                        // A null parent marks a slot that was built but not yet added, so no slot
                        // is added twice.
                        if (mCustomShapeImageViews[i] != null && mCustomShapeImageViews[i].getParent() == null) {
                            addCustomShapeImageView(mCustomShapeImageViews[i], size.x, size.y, mTemplate.getImageParams().get(i));
                        }
                    }
                    // Slots added here come after the frame in child order, so the frame is moved
                    // back on top.
                    frame.bringToFront();
                }
            });
        }
    }

    private void initCustomShapeImageViews() {
        if (getContext() == null) {
            return;
        }
        if (mTemplate == null) {
            return;
        }

        // Array length is the template's image count, and the params list is read by the same
        // index.
        mCustomShapeImageViews = new CustomShapeOperaleImageView[mTemplate.getImageCount()];
        for (int i = 0; i < mCustomShapeImageViews.length; i++) {
            CollageTemplate.ImageParams params = mTemplate.getImageParams().get(i);
            mCustomShapeImageViews[i] = generateCustomShapeImageView(getContext(), params);
            Point size = mTemplate.getSizeOfTheTemplate(getContext());
            // addCustomShapeImageView returns without adding anything while this group's width or
            // height is 0.
            addCustomShapeImageView(mCustomShapeImageViews[i], size.x, size.y, params);
        }

    }

    /**
     * Adds an ImageView stretched over the whole group with FIT_XY, showing the template's decoded
     * image; it must run after the slots are added so that the frame is the last child, which
     * onSizeChanged relies on.
     */
    public void initCollageFrame() {
        ImageView ivCollageFrame = new ImageView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        ivCollageFrame.setLayoutParams(params);
        ivCollageFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(ivCollageFrame);
        final Bitmap collageFrameBitmap = mTemplate.decodeImage(getContext());
        ivCollageFrame.setImageBitmap(collageFrameBitmap);
    }

    private CustomShapeOperaleImageView generateCustomShapeImageView(Context context, CollageTemplate.ImageParams params) {
        Shape shape = null;
        // Only POLYGON produces a shape; any other type returns null, so that slot stays null and
        // is never added.
        switch (params.getType()) {
            case POLYGON:
                shape = new Polygon(params.getPoints());
                break;


        }
        if (shape != null) {
            return new CustomShapeOperaleImageView(context, shape);
        }
        return null;
    }

    private void addCustomShapeImageView(CustomShapeOperaleImageView imageView, int templateWidth, int templateHeight, CollageTemplate.ImageParams params) {
        if (imageView == null || templateWidth <= 0 || templateHeight <= 0 || params == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Example: a 1000 by 800 template in a 500 by 400 group gives ratios of 0.5, so a border
        // rect at left 200, top 100 and 300 wide becomes a view at 100, 50 that is 150 wide.
        float xScaleRatio = getWidth() / (float) templateWidth;
        float yScaleRatio = getHeight() / (float) templateHeight;
        Shape shape = imageView.getShape();
        if (shape != null) {
            Point location = new Point();
            location.x = shape.getBorderRect().left;
            location.y = shape.getBorderRect().top;
            location.x *= xScaleRatio;
            location.y *= yScaleRatio;
            int width = (int) (shape.getBorderRect().width() * xScaleRatio);
            int height = (int) (shape.getBorderRect().height() * yScaleRatio);
            // Rotation is applied about the view's pivot, which defaults to its centre.
            addView(imageView, location, width, height, params.getRotation());
        }

    }

    /**
     * Places the view by translation, not by layout rules: the view sits at the group's top-left
     * and is shifted to location.
     */
    private void addView(View view, Point location, int width, int height, float rotation) {
        if (view == null) {
            return;
        }
        LayoutParams layoutParams = new LayoutParams(width, height);
        addView(view, layoutParams);
        view.setTranslationX(location.x);
        view.setTranslationY(location.y);
        view.setRotation(rotation);
    }
}
