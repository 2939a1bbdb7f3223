/*
 * Reads a thread's kernel stat fields and returns its user plus system CPU time in milliseconds,
 * or -1 when the stat file cannot be read.
 */
package app.monitor.core;

import app.monitor.common.Utils.FileUtil;

public class ThreadCpuTime {

    /** 读取 /proc/self/task/{tid}/stat 中的 utime 与 stime 并换算；读取失败返回 -1 */
    public static long getThreadCpuTime(int threadId) {
        String[] strArr = FileUtil.readFields("/proc/self/task/" + threadId + "/stat");
        if (strArr == null) {
            return -1;
        } else {
            // Each tick count is scaled by CpuTicks' milliseconds per tick; for example, 30 and 10
            // ticks at 10 ms each give 400.
            return Long.parseLong(strArr[11]) * CpuTicks.Clock.getMillisPerTick() + Long.parseLong(strArr[12]) * CpuTicks.Clock.getMillisPerTick();
        }
    }

}
