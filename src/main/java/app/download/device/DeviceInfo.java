package app.download.device;

import org.json.JSONObject;

/**
 * Device-wide values the downloader reads: the brand, the device settings JSON used when no
 * provider is set, the read speed limit, and the extra mime type that is resumed with the others.
 */
public class DeviceInfo {
    public static String brand;
    public static String brandUpperCase;
    public static JSONObject deviceJson = new JSONObject();
    public static String extraMimeType;
    /** Bytes a read may take per second; the default puts no practical limit. */
    public static long speedLimitBytes = Long.MAX_VALUE / 2;
    /** Length in ms of a speed check window (1..1000). */
    public static long speedCheckIntervalMs = 1000;

    public static void addMimeType(String mimeType) {
        extraMimeType = mimeType;
    }
}
