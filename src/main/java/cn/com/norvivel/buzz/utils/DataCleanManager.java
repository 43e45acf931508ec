package cn.com.norvivel.buzz.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存: empties the app's internal and external cache folders. Preferences, databases and saved
 * photos and films stay, so the user stays logged in and keeps his works.
 */
public class DataCleanManager {

    public static void cleanApplicationData(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
        deleteFilesByDirectory(context.getExternalCacheDir());
    }

    private static void deleteFilesByDirectory(File directory) {
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesByDirectory(file);
            }
            file.delete();
        }
    }
}
