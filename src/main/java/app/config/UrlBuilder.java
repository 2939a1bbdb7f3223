/*
 * Builds a tracker address by handing the base url to util.UrlBuilder, adding the header fields
 * named in HEADER_KEYS (in that order) when withHeader is set, then each entry of appParams, and
 * returning the builder's string.
 */
package app.config;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/** A tracker address with the header's app and device fields as query parameters. */
public class UrlBuilder {
    public static final String[] HEADER_KEYS = {"aid", "version_code", "channel", "device_model", "cdid"};

    public static String buildUrl(Context context, JSONObject header, String url, boolean withHeader, Map<String, String> appParams) {
        util.UrlBuilder builder = new util.UrlBuilder(url);
        if (withHeader) {
            for (String key : HEADER_KEYS) {
                // Keys absent from the header are skipped, so they add no empty parameter.
                if (header.has(key)) {
                    builder.addParam(key, header.opt(key));
                }
            }
        }
        // A null map adds nothing; app parameters always follow the header fields.
        if (appParams != null) {
            for (Map.Entry<String, String> param : appParams.entrySet()) {
                builder.addParam(param.getKey(), param.getValue());
            }
        }
        return builder.toString();
    }
}
