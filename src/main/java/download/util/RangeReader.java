/*
 * Records inclusive byte ranges as read and counts how many bytes of a query range they cover,
 * counting overlapping marks once. Both methods lock the instance.
 */
package download.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The ranges a segment reader has marked as read, and how many bytes of a range they cover.
 */
public class RangeReader {
    public final List<long[]> marks = new ArrayList<>();

    public synchronized void mark(long start, long end) {
        // Bounds are inclusive: mark(5, 5) records one byte, and end < start is ignored.
        if (end >= start) {
            marks.add(new long[]{start, end});
        }
    }

    public synchronized long read(long start, long end) {
        long covered = 0;
        List<long[]> parts = new ArrayList<>();
        for (long[] mark : marks) {
            long from = Math.max(start, mark[0]);
            long to = Math.min(end, mark[1]);
            if (to >= from) {
                parts.add(new long[]{from, to});
            }
        }
        parts.sort((a, b) -> Long.compare(a[0], b[0]));
        long next = Long.MIN_VALUE;
        for (long[] part : parts) {
            // Example: marks [0,9] and [5,14], query [0,19]. The first part adds 10 and sets next
            // to 10; the second starts at max(5,10)=10 and adds 5, giving 15.
            long from = Math.max(part[0], next);
            if (part[1] >= from) {
                covered += part[1] - from + 1;
                next = part[1] + 1;
            }
        }
        return covered;
    }
}
