package app.monitor.core;

import android.system.Os;
import android.system.OsConstants;

/**
 * The kernel's CPU clock.
 */
public class CpuTicks {
    public static class Clock {
        /** Milliseconds per clock tick: 1000 / _SC_CLK_TCK (100 ticks a second when unknown). */
        public static long getMillisPerTick() {
            long ticks = 100;
            try {
                long value = Os.sysconf(OsConstants._SC_CLK_TCK);
                if (value > 0) {
                    ticks = value;
                }
            } catch (Throwable e) {
            }
            return 1000 / ticks;
        }
    }
}
