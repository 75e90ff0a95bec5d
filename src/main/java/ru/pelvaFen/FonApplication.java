/*
 * Holds the app-wide state that the rest of the code reads through getInstance(): the current
 * language, the install id, the theme and the signed-in user. The install id and the theme live in
 * the private preferences "main", and the user comes from User.load. The static instance is set
 * only in onCreate, so any caller that runs before the application object is created gets null.
 */
package ru.pelvaFen;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

import ru.pelvaFen.net.entities.User;

public class FonApplication extends Application {

    private static final String PREFS_MAIN = "main";

    /** The device's language, sent with the requests that depend on it. */
    public static String Lang = Locale.getDefault().getLanguage();
    /** The language used where the device's one has no content. */
    public static String mLangDef = "en";
    /** No billing exists in this app: nothing sets it, so it stays 0 (unpaid). */
    public static int SUBSCRIBED_STATUS = 0;

    private static FonApplication instance;

    private int mResolutionId;

    public static FonApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here rather than in a constructor, so getInstance() returns null until the system
        // has created the application; Logger.write checks for that null.
        instance = this;
    }

    /**
     * A stable id of this install: made once and kept in the preferences.
     */
    public String getIdentificator() {
        SharedPreferences prefs = getSharedPreferences(PREFS_MAIN, MODE_PRIVATE);
        // The first call finds no value, makes a random UUID and saves it. Later calls read that
        // same string, so the id changes only if the app's data is cleared.
        String id = prefs.getString("identificator", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes to disk in the background, but the in-memory preferences already hold
            // the id, so a second call at once returns the same value.
            prefs.edit().putString("identificator", id).apply();
        }
        return id;
    }

    public int getCurrentThemeId() {
        // Gives 0 when no theme has ever been saved.
        return getSharedPreferences(PREFS_MAIN, MODE_PRIVATE).getInt("theme", 0);
    }

    /** The signed-in user, or null. */
    public User getCurrentUser() {
        return User.load(this);
    }

    public void setResolutionId(int resolutionId) {
        mResolutionId = resolutionId;
    }
}
