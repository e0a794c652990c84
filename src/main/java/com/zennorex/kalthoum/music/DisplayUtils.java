/*
 * Reads screen facts from the context's current configuration and display metrics, so results
 * follow the configuration in effect at the call.
 */
package com.zennorex.kalthoum.music;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

    /**
     * True for a large or extra-large screen.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, whose constants rise from small to extra-large, so >=
        // LARGE covers both large sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The display width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
