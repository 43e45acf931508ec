/*
 * Stand-in for GPUImage's lookup filter (jp.co.cyberagent.android:gpuimage-library). The real one is an OpenGL ES
 * shader, which no machine here has; this applies the same 8x8-tile lookup table to the pixels on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageLookupFilter {
    private Bitmap lookup;

    public void setBitmap(Bitmap bitmap) {
        lookup = bitmap;
    }

    /** A new bitmap: each colour replaced by the table's. Blue picks one of 64 tiles, red and green the cell in it. */
    Bitmap apply(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        if (lookup != null && !lookup.isRecycled()) {
            int lw = lookup.getWidth(), lh = lookup.getHeight();
            int[] table = new int[lw * lh];
            lookup.getPixels(table, 0, lw, 0, 0, lw, lh);
            int tw = lw / 8, th = lh / 8;
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                int tile = ((p & 0xff) * 63 + 127) / 255;
                int x = (tile % 8) * tw + (((p >> 16) & 0xff) * (tw - 1) + 127) / 255;
                int y = (tile / 8) * th + (((p >> 8) & 0xff) * (th - 1) + 127) / 255;
                pixels[i] = (p & 0xff000000) | (table[y * lw + x] & 0x00ffffff);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
