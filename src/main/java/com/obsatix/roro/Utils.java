/*
 * Static helpers that read a Context's resources to tell whether the device is in landscape and
 * how many pixels its shorter display side spans.
 */
package com.obsatix.roro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class Utils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width of the screen in pixels as held in portrait: the shorter side of the display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum gives the same answer in both orientations: a 1080x1920 display and a
        // 1920x1080 display both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
