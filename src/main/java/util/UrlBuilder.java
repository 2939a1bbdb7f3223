/*
 * Builds an address by appending encoded name=value pairs, choosing '?' or '&' by whether a query
 * already exists.
 */
package util;

import android.net.Uri;

/**
 * Appends query parameters to a base address.
 */
public class UrlBuilder {
    public final StringBuilder url;
    public boolean hasQuery;

    public UrlBuilder(String base) {
        url = new StringBuilder(base);
        hasQuery = base.indexOf('?') >= 0;
    }

    public UrlBuilder addParam(String name, Object value) {
        // Both parts are Uri-encoded, and String.valueOf turns a null value into the text "null".
        url.append(hasQuery ? '&' : '?').append(Uri.encode(name)).append('=').append(Uri.encode(String.valueOf(value)));
        hasQuery = true;
        return this;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
