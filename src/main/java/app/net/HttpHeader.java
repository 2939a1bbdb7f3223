/*
 * An immutable name and value pair; Downloader keeps the first value for each header name.
 */
package app.net;

/**
 * One response header.
 */
public final class HttpHeader {
    public final String name;
    public final String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
