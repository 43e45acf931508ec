package cn.com.norvivel.buzz.photos.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtil {

    /** The bitmap turned clockwise by degrees; the same instance when there is nothing to turn. */
    public static Bitmap getRotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
