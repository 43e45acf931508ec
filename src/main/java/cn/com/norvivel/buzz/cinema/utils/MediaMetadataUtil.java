/*
 * Reads width, height, duration, rotation and single frames of a video through one static
 * MediaMetadataRetriever shared by all callers. Each method loads a new data source only when the
 * path differs from the last one loaded, so repeated calls for the same video reuse it.
 */
package cn.com.norvivel.buzz.cinema.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

/**
 * 视频文件元数据获取工具类
 */
public class MediaMetadataUtil {

    private static MediaMetadataRetriever mmr = new MediaMetadataRetriever();
    private static String mediaPath;

    public static int getWidth(String videoPath) {
        if (TextUtils.isEmpty(mediaPath) || !mediaPath.equals(videoPath)) {
            // mediaPath is set only after setDataSource succeeds, so a later call with the same
            // path tries again when it threw.
            mmr.setDataSource(videoPath);
            mediaPath = videoPath;
        }
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        // Metadata comes back as text: a missing key gives 0, and non-numeric text throws
        // NumberFormatException.
        return TextUtils.isEmpty(width) ? 0 : Integer.valueOf(width);
    }

    public static int getHeight(String videoPath) {
        if (TextUtils.isEmpty(mediaPath) || !mediaPath.equals(videoPath)) {
            mmr.setDataSource(videoPath);
            mediaPath = videoPath;
        }
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return TextUtils.isEmpty(height) ? 0 : Integer.valueOf(height);
    }

    public static long getDuration(String videoPath) {
        if (TextUtils.isEmpty(mediaPath) || !mediaPath.equals(videoPath)) {
            mmr.setDataSource(videoPath);
            mediaPath = videoPath;
        }
        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration is in milliseconds, so "90500" means 90.5 seconds.
        return TextUtils.isEmpty(duration) ? 0 : Long.valueOf(duration);
    }

    public static int getRotate(String videoPath) {
        if (TextUtils.isEmpty(mediaPath) || !mediaPath.equals(videoPath)) {
            mmr.setDataSource(videoPath);
            mediaPath = videoPath;
        }
        String rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // The value is the rotation in degrees stored in the file, such as 0, 90, 180 or 270.
        return TextUtils.isEmpty(rotation) ? 0 : Integer.valueOf(rotation);
    }

    /**
     * 抽取视频中某一时刻 timeUs 对应的帧
     *
     * @param videoPath
     * @param timeUs  单位为微秒
     * @return
     */
    public static Bitmap extractFrame(String videoPath, long timeUs) {
        // Only this method checks for an empty path; the getters pass the path straight to
        // setDataSource.
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        } else {
            if (TextUtils.isEmpty(mediaPath) || !mediaPath.equals(videoPath)) {
                mmr.setDataSource(videoPath);
                mediaPath = videoPath;
            }
            // OPTION_CLOSEST_SYNC returns the key frame nearest to timeUs, so the frame may be
            // slightly before or after the requested time; 2 seconds is 2000000.
            return mmr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }
    }


}
