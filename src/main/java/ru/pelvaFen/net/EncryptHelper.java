/*
 * Turns a Base64 server answer into its UTF-8 text.
 */
package ru.pelvaFen.net;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The server sends its login and register answers as Base64 of the UTF-8 JSON.
 */
public class EncryptHelper {

    public static String decrypt(String res) {
        // Base64.decode throws IllegalArgumentException when the input is not valid Base64.
        return new String(Base64.decode(res, Base64.DEFAULT), Charset.forName("UTF-8"));
    }
}
