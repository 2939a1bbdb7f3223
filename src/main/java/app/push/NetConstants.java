/*
 * Shared constants for the push and HTTP code. They hold the method names used by the request
 * factories, the UTF-8 charset for body and content bytes, and the tag that PushMessage treats as
 * addressing every tag.
 */
package app.push;

import java.nio.charset.Charset;

public class NetConstants {
    public static final short VERSION = 1;
    public static final long CACHE_DURATION = 60 * 3;
    public static final boolean ENABLED = true;
    public static final String SWITCH_KEY = "nocket_switch";
    /**
     * Five minutes in milliseconds: 1000 × 60 × 5 = 300000.
     */
    public static final int INTERVAL_MS = 1000 * 60 * 5;
    public static final boolean FLAG_ENABLED = true;
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_OPTIONS = "OPTIONS";
    public static final String METHOD_HEAD = "HEAD";
    public static final String METHOD_PATCH = "PATCH";

    public static final int RETRY_COUNT = 8;
    public static Charset UTF_8 = Charset.forName("utf-8");
    public static String EMPTY_TEXT = "";
    public static String TAG_ALL = "@";
}
