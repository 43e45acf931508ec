package cn.com.norvivel.buzz.photos.collage;

import android.graphics.PointF;
import android.graphics.Rect;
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
        // Points are scaled from the view to the border rect of getShapeBaseOn00, as the clip is,
        // and tested there; any other view type keeps the default handling.
        if (imageView != null && imageView instanceof CustomShapePhotoView) {
            Rect borderRect = ((CustomShapePhotoView)imageView).getShapeBaseOn00().getBorderRect();
            if(((CustomShapePhotoView)imageView).getShapeBaseOn00().containInBorder(new PointF(ev.getX() * borderRect.width() / imageView.getWidth(), ev.getY() * borderRect.height() / imageView.getHeight()))) {
                return super.onTouch(v, ev);
            } else {
                return false;
            }
        } else {
            return super.onTouch(v, ev);
        }
    }
}
