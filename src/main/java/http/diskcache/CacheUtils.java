/*
 * Reads and writes the disk cache's entry format and decodes cached bodies. Numbers are written
 * little-endian, one byte at a time. Strings are written as a long byte count followed by UTF-8,
 * and a header map as an int count followed by name and value strings. Each reader mirrors its
 * writer and must be called in the same order, and any read that runs out of bytes throws
 * EOFException instead of returning a partial value.
 */
package http.diskcache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * The disk cache's file format (little-endian numbers, length-prefixed UTF-8 strings, a counted
 * header map) and the body's encoding: gzip and charset from the headers.
 */
public class CacheUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The header's value, its name matched in any case; null when it is not there. */
    static String header(Map<String, String> headers, String name) {
        // A linear scan, so the first entry in the map's iteration order whose name matches in any
        // case wins; a null map gives null.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public static boolean isGzip(Map<String, String> headers) {
        String encoding = header(headers, "content-encoding");
        // A substring test, so a value such as "x-gzip" or "gzip, br" also counts.
        return encoding != null && encoding.toLowerCase().contains("gzip");
    }

    /** The unzipped body; a body that isn't gzip after all comes back as it is. */
    public static byte[] gunzip(byte[] data) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Any IOException, including the header check failing on a body that was never gzip,
            // returns the input array itself.
            return data;
        }
    }

    /** The charset named in Content-Type, else UTF-8. */
    public static String getCharset(Map<String, String> headers) {
        String type = header(headers, "content-type");
        if (type != null) {
            // Example: "text/html; charset=GBK" splits into "text/html" and "charset=GBK", and the
            // second yields "GBK"; a parameter without exactly one '=' is skipped.
            for (String param : type.split(";")) {
                String[] pair = param.trim().split("=");
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return "UTF-8";
    }

    private static int read(InputStream in) throws IOException {
        int b = in.read();
        // Without this, the -1 of end of stream would be OR-ed into the number and set every
        // higher bit.
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    public static void writeInt(OutputStream os, int n) throws IOException {
        // Lowest byte first: 0x01020304 is written as 04 03 02 01.
        for (int shift = 0; shift < 32; shift += 8) {
            os.write((n >> shift) & 0xff);
        }
    }

    public static int readInt(InputStream is) throws IOException {
        int n = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            n |= read(is) << shift;
        }
        return n;
    }

    public static void writeLong(OutputStream os, long n) throws IOException {
        for (int shift = 0; shift < 64; shift += 8) {
            os.write((int) (n >>> shift) & 0xff);
        }
    }

    public static long readLong(InputStream is) throws IOException {
        long n = 0;
        for (int shift = 0; shift < 64; shift += 8) {
            // The cast to long must come before the shift; an int shifted by 32 or more has its
            // shift count taken mod 32 and would land in the wrong bits.
            n |= ((long) read(is)) << shift;
        }
        return n;
    }

    public static void writeString(OutputStream os, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not the char count: "é" writes a length of 2.
        writeLong(os, bytes.length);
        os.write(bytes, 0, bytes.length);
    }

    public static String readUtf(InputStream is) throws IOException {
        // Reads the 8-byte length first, then exactly that many bytes; a negative length is
        // rejected by readBytes.
        return new String(readBytes(is, (int) readLong(is)), StandardCharsets.UTF_8);
    }

    public static void writeHeaders(Map<String, String> headers, OutputStream os) throws IOException {
        writeInt(os, headers.size());
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            writeString(os, entry.getKey());
            writeString(os, entry.getValue());
        }
    }

    public static Map<String, String> readHeaders(InputStream is) throws IOException {
        int size = readInt(is);
        if (size < 0) {
            throw new IOException("bad header count " + size);
        }
        Map<String, String> headers = new HashMap<>();
        for (int i = 0; i < size; i++) {
            // The name is read before the value because Java evaluates arguments left to right; a
            // repeated name keeps the last value, and the HashMap does not keep the written order.
            headers.put(readUtf(is), readUtf(is));
        }
        return headers;
    }

    /** Exactly length bytes. */
    public static byte[] readBytes(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("bad length " + length);
        }
        byte[] bytes = new byte[length];
        int pos = 0;
        // A single read may return fewer bytes than asked, so it loops until the array is full.
        while (pos < length) {
            int n = in.read(bytes, pos, length - pos);
            if (n == -1) {
                throw new EOFException();
            }
            pos += n;
        }
        return bytes;
    }
}
