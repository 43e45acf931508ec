package cn.com.norvivel.buzz.photos.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /** Only the size: outWidth and outHeight are -1 when the file can't be read. */
    public static BitmapFactory.Options getOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.outWidth = options.outHeight = -1;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** Width and height of the image in the stream (which is closed), or null when it isn't one. */
    public static Point getSizeOfTheImage(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        try {
            inputStream.close();
        } catch (IOException e) {
            // the size is already read
        }
        return options.outWidth > 0 ? new Point(options.outWidth, options.outHeight) : null;
    }

    /** Decodes the file sampled down by a power of two while it stays at least reqWidth x reqHeight. */
    public static Bitmap decodeSampleBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = getOptions(path);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Scales the bitmap down so that its longer side is at most maxSide; else returns it as is. */
    public static Bitmap checkAndAdjustBitmapSize(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * A thumbnail of the image that fits in size x size. It is kept next to the image as a hidden
     * ".name.thumb" file and made again when the image is newer.
     */
    public static Bitmap getThumbnailInSameDir(String imagePath, int size) {
        File image = new File(imagePath);
        File thumb = new File(image.getParentFile(), "." + image.getName() + ".thumb");
        if (thumb.exists() && thumb.lastModified() >= image.lastModified()) {
            Bitmap bitmap = BitmapFactory.decodeFile(thumb.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        Bitmap bitmap = decodeSampleBitmap(imagePath, size, size);
        if (bitmap == null) {
            return null;
        }
        Bitmap thumbnail = checkAndAdjustBitmapSize(bitmap, size);
        if (thumbnail != bitmap) {
            bitmap.recycle();
        }
        PhotoUtil.saveAsPNGto(thumbnail, thumb.getAbsolutePath());
        return thumbnail;
    }

    /** The compressed bytes of the bitmap, or null for no bitmap. */
    public static byte[] getBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }
}
