/*
 * Reads and writes the user's settings in the private preferences "settings": the log switch and
 * the chosen screen size. Every write uses apply(), so the new value is visible at once and
 * reaches the disk later.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPref {

    /**
     * Every setting shares this one file, which the tests also read directly by the name
     * "settings".
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean isTrackLog(Context context) {
        // Off until it is set, so Logger writes nothing on a fresh install.
        return prefs(context).getBoolean("track_log", false);
    }

    public static void setTrackLog(Context context, boolean isTrackLog) {
        prefs(context).edit().putBoolean("track_log", isTrackLog).apply();
    }

    /**
     * DeviceTest reads the stored values back under the keys "screen_width" and "screen_height".
     */
    public static void setScreenWidth(Context context, int width) {
        prefs(context).edit().putInt("screen_width", width).apply();
    }

    public static void setScreenHeigth(Context context, int height) {
        prefs(context).edit().putInt("screen_height", height).apply();
    }
}
