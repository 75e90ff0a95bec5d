/*
 * Reads the real pixel size of the default display, either as a Point or as text.
 */
package ru.pelvaFen.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtils {

    /** The real size of the display in pixels. */
    public static Point getDisplaySize(Activity activity) {
        return getRealSize(activity.getWindowManager());
    }

    /** The real size of the display as "WIDTHxHEIGHT". */
    public static String getResolutionOfScreen(Context context) {
        Point size = getRealSize((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        // For example, a 720 by 1280 pixel display gives "720x1280", the form of the server's
        // resolution list.
        return size.x + "x" + size.y;
    }

    private static Point getRealSize(WindowManager windowManager) {
        Point size = new Point();
        // getRealSize counts the whole display, including the system bars.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
