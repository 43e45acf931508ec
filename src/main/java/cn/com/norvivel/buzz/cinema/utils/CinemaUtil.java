/*
 * Converts dp to px as an unrounded float: 10 dp at density 3.0 gives 30.0 px.
 */
package cn.com.norvivel.buzz.cinema.utils;

import android.content.Context;

public class CinemaUtil {

    public static float dip2px(Context context, float dpValue) {
        return dpValue * context.getResources().getDisplayMetrics().density;
    }
}
