/*
 * These are bitmap helpers for the photo and cinema screens. Every save goes through save(), which
 * creates missing folders and picks the quality. Generated file names come from newName(), which
 * shares lastName across threads so that no two names repeat within a run. createBitmap and
 * toRoundCorner return new bitmaps without writing anything.
 */
package cn.com.norvivel.buzz.photos.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import cn.com.norvivel.buzz.cinema.activity.CinemaResources;
import cn.com.norvivel.buzz.utils.CommonConst;
import cn.com.norvivel.buzz.utils.LogUtil;

public class PhotoUtil {

    private static final String TAG = "PhotoUtil";
    /**
     * The last name issued; only newName reads or writes it, under the class lock.
     */
    private static long lastName;

    /** The image decoded and cut from its centre to exactly width x height, or null. */
    public static Bitmap createBitmap(String path, int width, int height) {
        Bitmap bitmap = BitmapUtil.decodeSampleBitmap(path, width, height);
        if (bitmap == null) {
            return null;
        }
        // extractThumbnail scales and crops from the centre; the recycle option frees the decoded
        // bitmap, so only the result is valid.
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** Saves a JPEG into DCIM/巧虎相机/ and returns its path, or null on failure. */
    public static String saveToLocal(Bitmap bitmap) {
        // Public DCIM storage plus the finished-films folder; the JPEG goes in with a time-based
        // name.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), CommonConst.CINEMA_FINISHED_DIR_PATH);
        File file = new File(dir, newName() + ".jpg");
        return save(bitmap, file, Bitmap.CompressFormat.JPEG) ? file.getAbsolutePath() : null;
    }

    /** Saves a PNG with a new name into the folder and returns its path, or null on failure. */
    public static String saveAsPNG(Bitmap bitmap, String dirPath) {
        File file = new File(dirPath, newName() + ".png");
        return save(bitmap, file, Bitmap.CompressFormat.PNG) ? file.getAbsolutePath() : null;
    }

    public static boolean saveAsPNGto(Bitmap bitmap, String filePath) {
        return save(bitmap, new File(filePath), Bitmap.CompressFormat.PNG);
    }

    /** Saves a film's processed photo under cinemaRes/ and points the slot's image at it. */
    public static void saveCinemaRes(Context context, Bitmap bitmap, int index, String originalPath) {
        // Named photo_<index>_<time>.jpg under the app's cinema folder, so several saves for one
        // slot do not clash.
        File file = new File(context.getExternalFilesDir(null) + CommonConst.CINEMA_RESROUCE_DIR_PATH,
                "photo_" + index + "_" + newName() + ".jpg");
        if (save(bitmap, file, Bitmap.CompressFormat.JPEG)) {
            // The slot keeps its old path when the save fails; only a log line records it.
            CinemaResources.images[index].setPath(file.getAbsolutePath());
        } else {
            LogUtil.logE(TAG, "saveCinemaRes failed for " + originalPath);
        }
    }

    public static Bitmap toRoundCorner(Bitmap bitmap, float radius) {
        // ARGB_8888 gives the output an alpha channel, so the cut-off corners stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps the bitmap only where the rounded rectangle was drawn, which clips the
        // corners. The input bitmap is left as it was.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /** A time-based name, different from the last one given. */
    private static synchronized String newName() {
        // Two calls in the same millisecond t give t and t+1, and a clock moved backwards still
        // yields a larger name.
        lastName = Math.max(System.currentTimeMillis(), lastName + 1);
        return String.valueOf(lastName);
    }

    private static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        // A null or recycled bitmap fails before any folder or file is created.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // Creates any missing folders; if they cannot be made, opening the stream fails and the
        // save returns false.
        file.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless and ignores quality; JPEG is written at 90. The result is compress's
            // own success flag.
            return bitmap.compress(format, format == Bitmap.CompressFormat.PNG ? 100 : 90, out);
        } catch (IOException e) {
            LogUtil.logEThrowable(TAG, "save " + file, e);
            return false;
        } finally {
            // The stream is closed on success and failure alike.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // written already
                }
            }
        }
    }
}
