/*
 * Reads a color resource on every Android version.
 */
package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourceUtils {

    public static int getColorById(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
