package com.yxcorp.kuaishou.addfp.android;

import android.content.Context;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the device-fingerprint SDK's encryption (an outside ad SDK, not rebuilt): it gives
 * the bytes back as a string, with no cipher.
 */
public class Orange {
    public static final Orange INSTANCE = new Orange();

    public static Orange OooO00o() {
        return INSTANCE;
    }

    public String OooO0O0(Context context, byte[] data, int mode) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
