/*
 * Stand-in for GPUImage (jp.co.cyberagent.android:gpuimage-library), which renders with OpenGL ES: here the
 * filter runs on the CPU (see GPUImageLookupFilter).
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private Bitmap image;
    private GPUImageLookupFilter filter;

    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageLookupFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied() {
        if (image == null) {
            return null;
        }
        return filter == null ? image.copy(Bitmap.Config.ARGB_8888, false) : filter.apply(image);
    }
}
