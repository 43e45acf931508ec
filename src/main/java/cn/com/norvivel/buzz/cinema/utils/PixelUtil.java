package cn.com.norvivel.buzz.cinema.utils;

import android.content.Context;
import android.graphics.Point;

import cn.com.norvivel.buzz.utils.CommonConst;

public class PixelUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The film player's size for a screen width: 8/9 of the width (960 px on a 1080 px screen),
     * with the film's height / width ratio.
     */
    public static Point getVideoSize(int screenWidth) {
        int width = screenWidth * 8 / 9;
        return new Point(width, (int) (width * CommonConst.VIDEO_RATIO));
    }
}
