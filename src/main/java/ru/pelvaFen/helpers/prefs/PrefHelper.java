/*
 * Wraps one named private preferences file and saves int values to it.
 */
package ru.pelvaFen.helpers.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHelper {

    private final SharedPreferences mPrefs;

    public PrefHelper(Context context, String prefsName) {
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void saveInt(String key, int value) {
        // apply() updates the in-memory value at once and writes it to disk in the background.
        mPrefs.edit().putInt(key, value).apply();
    }
}
