/*
 * Accumulates process-wide flag bits by ORing new bits into an AtomicReference with
 * compare-and-set instead of a lock.
 */
package app.monitor.core;

import java.util.concurrent.atomic.AtomicReference;

/**
 * 标志位集合，通过 CAS 按位累加。
 */
public class CrashFlags {
    public static final long MAIN_THREAD_EXP = 1L << 5;

    public static final AtomicReference<Long> flags = new AtomicReference<>(0L);

    /** 最多尝试 5 次 CAS，失败则放弃 */
    public static void addFlags(long testFlags) {
        for (int i = 0; i < 5; i++) {
            Long v = flags.get();
            // compareAndSet compares references, which works because v is the very object just
            // read; for example, 0 | 32 stores 32.
            if (flags.compareAndSet(v, v | testFlags)) {
                return;
            }
        }
    }
}
