package app.download.engine;

import android.text.TextUtils;

import app.download2.ProgressProvider;

/**
 * Holds delays parsed from a comma-separated config string and returns
 * the entry for a given attempt.
 */
public class RetryDelayPolicy implements ProgressProvider {
    public final long[] delays;

    public RetryDelayPolicy(String config) {
        this.delays = parseDelays(config);
    }

    /**
     * If any part fails to parse, the whole result becomes null and getByteOffset returns 0.
     * Long.parseLong does not trim, so "100, 200" is rejected. String.split drops trailing
     * empties, so "100,200," parses to two entries.
     */
    private long[] parseDelays(String config) {
        if (TextUtils.isEmpty(config)) return null;
        try {
            String[] parts = config.split(",");
            if (parts.length == 0) return null;
            long[] result = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Long.parseLong(parts[i]);
            }
            return result;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /** @param position 1-based attempt index, clamped to the configured entries; @param pollMs unused */
    @Override
    public long getByteOffset(int position, int pollMs) {
        if (delays == null || delays.length <= 0) {
            return 0;
        }
        // Example: with delays {1000, 2000, 5000}, positions 0 and 1 give 1000, position 3 gives
        // 5000, and position 7 also gives 5000.
        int index = position - 1;
        if (index < 0) index = 0;
        if (index > delays.length - 1) {
            index = delays.length - 1;
        }
        return delays[index];
    }
}
