package cn.com.norvivel.buzz.photos.collage;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * PhotoViewAttacher that passes touches on only when they fall inside the view's shape.
 */
public class CustomShapePhotoViewAttacher extends PhotoViewAttacher {


    public CustomShapePhotoViewAttacher(CustomShapePhotoView imageView) {
        super(imageView);
    }

    public CustomShapePhotoViewAttacher(CustomShapePhotoView imageView, boolean zoomable) {
        super(imageView, zoomable);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        ImageView imageView =  getImageView();
        // Points are tested against getShapeBaseOn00 in the view's own coordinates; any other view
        // type keeps the default handling.
        if (imageView != null && imageView instanceof CustomShapePhotoView) {
            if(((CustomShapePhotoView)imageView).getShapeBaseOn00().containInBorder(new PointF(ev.getX(), ev.getY()))) {
                return super.onTouch(v, ev);
            } else {
                return false;
            }
        } else {
            return super.onTouch(v, ev);
        }
    }
}
