// Stand-in for the ad SDK's network log switch (adnet), which no registry serves.
package com.bytedance.sdk.component.adnet.d;

import android.util.Log;

public class d {
    public enum a { DEBUG, INFO, ERROR }

    public static a level = a.ERROR;

    /** Sets the log level. */
    public static void OooO00o(a level) {
        d.level = level;
    }

    /** Logs a debug line when the level allows it. */
    public static void OooO0OO(String tag, String message) {
        if (level == a.DEBUG) {
            Log.d(tag, message);
        }
    }
}
