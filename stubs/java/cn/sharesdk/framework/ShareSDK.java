/*
 * Stand-in for MobTech ShareSDK (no public artifact): gives the platform objects that the app shares through.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }
}
