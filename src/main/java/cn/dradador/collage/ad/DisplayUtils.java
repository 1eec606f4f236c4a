/*
 * Converts screen width from pixels to dp, e.g. 1080 px at density 3 gives 360.5 before
 * truncation.
 */
package cn.dradador.collage.ad;

import android.content.Context;

public class DisplayUtils {
    /**
     * 获取屏幕的宽度dp
     */
    public static float widthDp(Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (context.getResources().getDisplayMetrics().widthPixels / (scale <= 0 ? 1 : scale) + 0.5f);
    }

}
