/*
 * Writes the raw HTTP/1.1 replies of the local web server as UTF-8 text straight to the caller's
 * stream. A 200 or 206 head is followed by the body that the caller passes to writeData, while a
 * 404 is written whole with its own text body. Every head asks to close the connection.
 * getMimeType picks the Content-Type from the text after the last dot of the name.
 */
package webserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The local web server's replies: HTTP headers, bodies and the type of a resource by its name.
 */
public class ChmStreamUtil {

    private static void write(OutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The length has to equal the byte count that the caller writes next with writeData.
     * Accept-Ranges tells the client that byte ranges may be asked for, and writeRangeHeader
     * answers those requests.
     */
    public static void writeHeader(OutputStream output, int length, String mimeType) throws IOException {
        write(output, "HTTP/1.1 200 OK\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + length
                + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n");
    }

    /** A partial reply: length bytes from begin to end (exclusive) of total. */
    public static void writeRangeHeader(OutputStream output, int length, String mimeType, int begin, int end, int total) throws IOException {
        // The end is exclusive here but inclusive in Content-Range, hence end - 1. For example,
        // begin 0, end 100 and total 500 give "bytes 0-99/500", with a length of 100 for the
        // matching body.
        write(output, "HTTP/1.1 206 Partial Content\r\nContent-Type: " + mimeType + "\r\nContent-Length: " + length
                + "\r\nContent-Range: bytes " + begin + "-" + (end - 1) + "/" + total + "\r\nConnection: close\r\n\r\n");
    }

    public static void writeNotFound(OutputStream output, String url) throws IOException {
        // The body is encoded first so that Content-Length counts its UTF-8 bytes, not its
        // characters.
        byte[] body = ("Not found: " + url).getBytes(StandardCharsets.UTF_8);
        write(output, "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n");
        output.write(body);
        // Only the 404 reply flushes here. After the other heads and writeData, the stream is left
        // unflushed.
        output.flush();
    }

    public static void writeData(OutputStream output, byte[] data) throws IOException {
        output.write(data);
    }

    public static String getMimeType(String path) {
        String name = path.toLowerCase(Locale.ROOT);
        // With no dot, lastIndexOf gives -1, so the whole lowercased name becomes the extension:
        // "README" turns into "readme" and falls to octet-stream. A dot in a directory part does
        // the same: "docs.v1/page" yields "v1/page".
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "htm":
            case "html":
                return "text/html";
            case "xhtml":
                return "application/xhtml+xml";
            case "css":
                return "text/css";
            case "js":
                return "application/x-javascript";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "svg":
                return "image/svg+xml";
            case "txt":
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }
}
