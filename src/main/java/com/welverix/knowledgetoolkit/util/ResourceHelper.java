package com.welverix.knowledgetoolkit.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Resource lookups with a fallback.
 */
public class ResourceHelper {

    /**
     * The colour of the colour resource colorResId, or defaultColor when it cannot be found.
     */
    public static int getThemeColor(Context context, int colorResId, int defaultColor) {
        try {
            return ContextCompat.getColor(context, colorResId);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultColor;
        }
    }
}
