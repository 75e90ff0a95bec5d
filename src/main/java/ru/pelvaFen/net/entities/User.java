/*
 * Stores the signed-in user's name, token and email in the private preferences "user", and reads
 * them back as an immutable object. load() depends on the token alone: when the token is present
 * it returns a user, even if the name or email is missing.
 */
package ru.pelvaFen.net.entities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, kept in the preferences "user".
 */
public class User {

    private static final String PREFS_USER = "user";

    /**
     * final and set only by the private constructor, so a User never changes after load(). Saving
     * new data needs a new save() and load().
     */
    private final String name;
    private final String auch;
    private final String email;

    private User(String name, String auch, String email) {
        this.name = name;
        this.auch = auch;
        this.email = email;
    }

    public static void save(Context context, String name, String auch, String email) {
        // All three keys go in one edit, so load() sees them together. A null auch removes the
        // token, and after that load() returns null.
        context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE).edit()
                .putString("name", name)
                .putString("auch", auch)
                .putString("email", email)
                .apply();
    }

    /** The saved user, or null when nobody has signed in. */
    public static User load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
        String auch = prefs.getString("auch", null);
        // Whether someone is signed in is decided only by the token. The name and email can still
        // be null.
        if (auch == null) return null;
        return new User(prefs.getString("name", null), auch, prefs.getString("email", null));
    }

    public String getName() {
        return name;
    }

    public String getAuch() {
        return auch;
    }

    public String getEmail() {
        return email;
    }
}
