/*
 * Builds a cache entry from a body and its response headers, and tells whether that entry has gone
 * stale; all times are epoch milliseconds.
 */
package http.diskcache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * A cached answer: its body, headers and times (ms). expires 0 means the server set no limit.
 */
public class CachedResponse {
    public byte[] data;
    public String key;
    public long lastModified;
    public long expires;
    public long serverDate;
    public Map<String, String> headers;

    public boolean isExpired() {
        return expires > 0 && expires < System.currentTimeMillis();
    }

    /** The answer with its freshness from Cache-Control max-age, else Expires. */
    public static CachedResponse create(byte[] data, Map<String, String> headers) {
        if (data == null) {
            return null;
        }
        CachedResponse response = new CachedResponse();
        long now = System.currentTimeMillis();
        response.data = data;
        response.headers = headers;
        response.lastModified = now;
        // Falls back to the local time when Date is absent or unparsable.
        response.serverDate = date(headers, "date", now);
        String cacheControl = CacheUtils.header(headers, "cache-control");
        if (cacheControl != null && cacheControl.contains("max-age=")) {
            // Example: "max-age=3600, public" leaves "3600" after the split, so expires becomes
            // now plus 3,600,000 ms.
            String age = cacheControl.substring(cacheControl.indexOf("max-age=") + 8).split("[,;\\s]")[0];
            try {
                response.expires = now + Long.parseLong(age) * 1000;
            } catch (NumberFormatException ignored) {
                // A max-age that is not a number falls through to Expires, as in the branch below.
                response.expires = date(headers, "expires", CacheUtils.header(headers, "expires") == null ? 0 : now - 1);
            }
        } else {
            // A missing Expires gives 0, no limit; one that is present but unparsable gives now -
            // 1, so isExpired is already true.
            response.expires = date(headers, "expires", CacheUtils.header(headers, "expires") == null ? 0 : now - 1);
        }
        return response;
    }

    private static long date(Map<String, String> headers, String name, long otherwise) {
        String value = CacheUtils.header(headers, name);
        try {
            // The US locale makes English day and month names parse whatever the device language.
            Date date = value == null ? null : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value);
            return date == null ? otherwise : date.getTime();
        } catch (java.text.ParseException e) {
            return otherwise;
        }
    }
}
