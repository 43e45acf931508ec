/*
 * Holds the shared display options and thin wrappers around the ImageLoader singleton. disPlay
 * copies the memory-and-disc options and sets one placeholder resource for the loading, empty-uri
 * and failure states, so callers pass a single id. ImageLoader needs its configuration set up
 * before any of these calls.
 */
package cn.com.norvivel.buzz.photos.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class UniversalImageLoadTool {

    /** Cached in memory and on disc. */
    public static DisplayImageOptions optionsWithCache = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

    /** Cached on disc only, for large images such as the banners. */
    public static DisplayImageOptions optionsWithCacheOnDisc = new DisplayImageOptions.Builder()
            .cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static void disPlay(String uri, ImageAware imageAware, int defaultResId) {
        // cloneFrom keeps the caching, EXACTLY scaling and RGB_565 settings and builds a new
        // object on each call, so the shared optionsWithCache is never changed.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cloneFrom(optionsWithCache)
                .showImageOnLoading(defaultResId).showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId).build();
        ImageLoader.getInstance().displayImage(uri, imageAware, options);
    }

    /**
     * While paused, the loader holds back display tasks until resume is called.
     */
    public static void pause() {
        ImageLoader.getInstance().pause();
    }

    public static void resume() {
        ImageLoader.getInstance().resume();
    }

    /**
     * Only the memory cache is emptied; the disc cache stays.
     */
    public static void clear() {
        ImageLoader.getInstance().clearMemoryCache();
    }
}
