/*
 * Gives Universal Image Loader its default configuration, unless the shared ImageLoader instance
 * already has one.
 */
package cn.com.norvivel.buzz.photos.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class CheckImageLoaderConfiguration {

    /** Initialises Universal Image Loader once for the whole app. */
    public static void checkImageLoaderConfiguration(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            // Building it from the application context keeps the loader from holding on to the
            // calling activity.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
