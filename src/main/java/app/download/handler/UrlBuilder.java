package app.download.handler;

import android.net.Uri;

/**
 * The referrer of an ad download: its ad id, log extra, source and download type.
 */
public class UrlBuilder {
    public static String build(String adId, String logExtra, String source, String downloadType) {
        return new Uri.Builder().appendQueryParameter("ad_id", adId)
                .appendQueryParameter("log_extra", logExtra)
                .appendQueryParameter("source", source)
                .appendQueryParameter("download_type", downloadType)
                .build().getEncodedQuery();
    }
}
