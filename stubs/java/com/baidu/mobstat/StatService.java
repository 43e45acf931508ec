// Stand-in for the Baidu Mobile Statistics SDK (com.baidu.mobstat, no public artifact): events are
// only written to the log.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

    public static void onEvent(Context context, String eventId, String label) {
        Log.i("StatService", eventId + ": " + label);
    }
}
