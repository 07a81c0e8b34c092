package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DimenUtils {

    /**
     * dp times the screen density, e.g. 10 dp on an xhdpi (320 dpi) screen gives 20 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
