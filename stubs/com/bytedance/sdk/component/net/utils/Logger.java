// Stand-in for the ad SDK's network logger (net.utils), which no registry serves: a debug log line.
package com.bytedance.sdk.component.net.utils;

import android.util.Log;

public class Logger {
    public static void OooO00o(String tag, String message) {
        Log.d(tag, message);
    }
}
