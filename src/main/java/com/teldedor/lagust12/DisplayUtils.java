/*
 * Two screen queries read from the given context's resources.
 */
package com.teldedor.lagust12;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts used to lay out the track grid.
 */
public class DisplayUtils {
    public static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits of screenLayout, so both LARGE and XLARGE pass the
        // check.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
