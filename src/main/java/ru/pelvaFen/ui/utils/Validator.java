/*
 * Checks the form input: the email pattern and the text length.
 */
package ru.pelvaFen.ui.utils;

import android.util.Patterns;

public class Validator {

    public static boolean isEmailValid(String email) {
        // A null email throws NullPointerException.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Whether the text has min to max characters, both included. */
    public static boolean length(String text, int min, int max) {
        // For example, length("abc", 3, 5) is true, while "ab" or "abcdef" give false. A null text
        // throws NullPointerException.
        return text.length() >= min && text.length() <= max;
    }
}
