package cn.com.norvivel.buzz.baidu.push;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The Baidu Push binding (channel id and user id) is kept in the default SharedPreferences; they
 * stay empty while the app is not bound to Baidu Push.
 */
public class PushUtils {

    private static final String PUSH_CHANNEL_ID = "push_channel_id";
    private static final String PUSH_USER_ID = "push_user_id";

    public static String getPushChannelId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PUSH_CHANNEL_ID, "");
    }

    public static String getPushUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PUSH_USER_ID, "");
    }
}
