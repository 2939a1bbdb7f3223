package com.ss.android.downloadlib.addownload.compliance;

import android.graphics.Bitmap;

/**
 * Stand-in for the ad SDK's app icon loader: it has no icons, so every request gets null.
 */
public class d {
    private static final d INSTANCE = new d();

    public static d a() {
        return INSTANCE;
    }

    public void a(long adId, OooO0OO_2 callback) {
        callback.a(null);
    }

    public interface OooO0OO_2 {
        void a(Bitmap icon);
    }
}
