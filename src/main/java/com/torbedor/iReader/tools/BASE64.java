/*
 * Decodes Base64 with Android's default flags and encodes it as one line, with no line breaks.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

/**
 * Base64 of the app's encoded payloads.
 */
public class BASE64 {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
