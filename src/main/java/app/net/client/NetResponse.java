/*
 * Holds the outcome of one request: a success flag, status code, message, headers, URL, and send
 * and receive times. All of these are fixed at construction, and a cache file can be attached
 * later with setCacheFile.
 */
package app.net.client;

import java.io.File;
import java.util.Map;

public class NetResponse{
    public final static int ERROR_CODE_601 = 601;
    public final static int ERROR_CODE_602 = 602;
    public final static int ERROR_CODE_603 = 603;
    public final static int ERROR_CODE_604 = 604;
    public final static int ERROR_CODE_605 = 605;
    public final static int ERROR_CODE_606 = 606;
    public final static int ERROR_CODE_607 = 607;
    public final static int ERROR_CODE_608 = 608;
    public final static int ERROR_CODE_609 = 609;
    public final static int ERROR_CODE_610 = 610;
    public final static int ERROR_CODE_611 = 611;
    public final static int ERROR_CODE_612 = 612;

    public final boolean success;
    public final int code;
    public final String message;
    public final Map<String,String> headers;
    public final String url;
    public final long sentAtMillis;
    public final long receivedAtMillis;

    /**
     * This is the only mutable field, and it stays null until setCacheFile is called, so
     * getCacheFile can return null.
     */
    public File cacheFile = null;

    public NetResponse(boolean success, int code, String message, Map<String,String> headers, String url, long sentAtMillis, long receivedAtMillis) {
        this.success = success;
        this.code = code;
        this.message = message;
        // The map is stored as given rather than copied, so later changes made by the caller show
        // through getHeaders.
        this.headers = headers;
        this.url = url;
        this.sentAtMillis = sentAtMillis;
        this.receivedAtMillis = receivedAtMillis;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getUrl() {
        return url;
    }

    public int getCode() {
        return code;
    }

    /**
     * Both times are in milliseconds, so a sentAtMillis of 1000 and a receivedAtMillis of 1250
     * give 250. The result is negative if receivedAtMillis is earlier than sentAtMillis.
     */
    public long getDurationMillis() {
        return receivedAtMillis - sentAtMillis;
    }

    public File getCacheFile() {
        return cacheFile;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public long getReceivedAtMillis() {
        return receivedAtMillis;
    }


    public long getSentAtMillis() {
        return sentAtMillis;
    }

    public void setCacheFile(File cache){
        this.cacheFile = cache;
    }
}
