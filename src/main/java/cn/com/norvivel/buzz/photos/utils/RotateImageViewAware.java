/*
 * Wraps an ImageView for Universal Image Loader so that each bitmap handed over is first turned by
 * the angle that the local file's EXIF orientation tag gives. setImageBitmap reads the tag on
 * every call and passes the rotated bitmap on to ImageViewAware.
 */
package cn.com.norvivel.buzz.photos.utils;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.IOException;

/**
 * Shows the loaded bitmap turned upright by the EXIF orientation of the local file.
 */
public class RotateImageViewAware extends ImageViewAware {

    /**
     * Used only to read the EXIF header, again on each setImageBitmap call.
     */
    private final String localPath;

    public RotateImageViewAware(ImageView imageView, String localPath) {
        super(imageView);
        this.localPath = localPath;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        return super.setImageBitmap(ImageUtil.getRotateBitmap(bitmap, getExifDegrees()));
    }

    /**
     * Only the three rotate tags map to 90, 180 and 270. A missing tag, a flip or transpose tag,
     * or an unreadable file all give 0, so the bitmap is shown as loaded.
     */
    private int getExifDegrees() {
        try {
            switch (new ExifInterface(localPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
