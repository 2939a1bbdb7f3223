package launchtrace;

import android.os.SystemClock;

import com.torbedor.iReader.tools.LOG;

/**
 * Measures the start: the time from process start until the welcome screen resumed.
 */
public class StartupTracker {
    public static long resumedAt;

    public static void markResumed() {
        if (resumedAt == 0) {
            resumedAt = SystemClock.uptimeMillis();
            LOG.time("welcome resumed");
        }
    }
}
