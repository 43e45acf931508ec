/*
 * Picks a camera preview size that suits the screen's landscape aspect ratio. getCameraResolution
 * first turns the given screen size into landscape and reads the camera's supported preview sizes
 * from its parameter string. It then passes them to findBestPreviewSizeValue. If no size is
 * usable, it falls back to the screen size rounded down to multiples of 8.
 */
package cn.com.norvivel.buzz.utils;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.regex.Pattern;

public class CameraUtil {

    private static final String TAG = "CameraUtil";
    /**
     * Splits the size list on commas, where each entry looks like 640x480.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    public static Point getCameraResolution(Camera.Parameters parameters,
                                            Context mContext, Point screenResolution) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);

        Point screenResolutionTemp = new Point();

        screenResolutionTemp.x = screenResolution.x;
        screenResolutionTemp.y = screenResolution.y;
        // 当前是竖屏情况
        if (screenResolution.x < screenResolution.y) {
            // The swap writes into the caller's Point, so a portrait 1080x1920 passed in reads
            // 1920x1080 after this call.
            screenResolution.x = screenResolutionTemp.y;
            screenResolution.y = screenResolutionTemp.x;
        }

        LogUtil.logD(TAG, "screenResolution:" + screenResolution.toString());

        // Falls back to the singular key when the camera offers no list.
        String previewSizeValueString = parameters.get("preview-size-values");
        if (previewSizeValueString == null) {
            previewSizeValueString = parameters.get("preview-size-value");
        }

        Point cameraResolution = null;

        if (previewSizeValueString != null) {
            LogUtil.logD(TAG, "preview-size-values parameter: " + previewSizeValueString);
            cameraResolution = findBestPreviewSizeValue(previewSizeValueString, screenResolution);
        }

        // Reached when no size string exists or none was accepted; shifting right then left by 3
        // rounds down, e.g. 1366 becomes 1360 and 1080 stays 1080.
        if (cameraResolution == null) {
            // Ensure that the camera resolution is a multiple of 8.
            cameraResolution = new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
        }

        return cameraResolution;
    }

    // 轮询出最接近屏幕比例值和差值最小的分辨率
    private static Point findBestPreviewSizeValue(CharSequence previewSizeValueString, Point screenResolution) {
        int bestX = 0;
        int bestY = 0;
        double diff = Double.MAX_VALUE;

        // Compares against the landscape ratio, e.g. 1920x1080 gives about 1.778.
        double ratio = (double) screenResolution.x / screenResolution.y;
        String[] sizeValueArray = COMMA_PATTERN.split(previewSizeValueString);

        for (String previewSizeValue : sizeValueArray) {
            previewSizeValue = previewSizeValue.trim();
            // Entries without an 'x' are logged and skipped, as are those whose halves are not
            // integers.
            int dimPosition = previewSizeValue.indexOf('x');

            if (dimPosition < 0) {
                Log.w(TAG, "Bad preview-size: " + previewSizeValue);
                continue;
            }

            int newX;
            int newY;
            try {
                newX = Integer.parseInt(previewSizeValue.substring(0, dimPosition));
                newY = Integer.parseInt(previewSizeValue.substring(dimPosition + 1));
            } catch (NumberFormatException nfe) {
                Log.w(TAG, "Bad preview-size: " + previewSizeValue);
                continue;
            }

            // For a 1920x1080 screen, 640x480 gives |1.333 - 1.778|, about 0.444.
            double newDiff = Math.abs((double) newX / newY - ratio);

            // An exact ratio match ends the search at once, whatever its size.
            if (newDiff == 0.0) {
                bestX = newX;
                bestY = newY;
                break;
            } else if (newDiff < diff) {
                // Non-exact sizes are kept only if, scaled to the screen height in integer math,
                // they are narrower than the screen. For 1920x1080, 640x480 gives 1440 and is
                // accepted, while 2000x1000 gives 2160 and is rejected.
                if (screenResolution.y * newX / newY < screenResolution.x) {
                    bestX = newX;
                    bestY = newY;
                    diff = newDiff;
                }
            }
        }

        LogUtil.logD(TAG, "bestResolution x:" + bestX + "-y:" + bestY);

        // Returns null when no entry was accepted, for example when every entry is malformed or
        // wider than the screen.
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }

        return null;
    }
}
