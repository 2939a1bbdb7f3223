package app.download.segment;

import java.util.ArrayList;
import java.util.List;

/**
 * One address a segment-mode download reads from: its url, the IP its host resolved to, whether
 * it is the main url, the readers on it, its failures and the bytes read from it.
 */
public class UrlRecord {
    public final String url;
    public final boolean mainUrl;
    public volatile String ip;
    public final List<SegmentReader> readers = new ArrayList<>();
    public int failures;
    public long bytes;

    public UrlRecord(String url, boolean mainUrl) {
        this.url = url;
        this.mainUrl = mainUrl;
    }

    public synchronized void addAttempt(SegmentReader reader) {
        if (!readers.contains(reader)) {
            readers.add(reader);
        }
    }

    public synchronized void removeAttempt(SegmentReader reader) {
        readers.remove(reader);
    }

    public synchronized void markFailed() {
        failures++;
    }

    public synchronized void clearFailed() {
        failures = 0;
    }

    public synchronized void addBytes(long count) {
        bytes += count;
    }
}
