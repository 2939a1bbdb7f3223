package com.torbedor.iReader.crashcollect;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import app.monitor.core.CrashConfig;
import app.monitor.core.DeviceIdStore;
import app.monitor.core.LogcatReader;
import app.monitor.core.LooperMonitor;
import app.monitor.core.ThreadCpuTime;

/**
 * Reports a caught error as a custom crash: the app goes on, the error is logged and kept as the
 * last one reported. Started by the application, it keeps the crash settings and the device id,
 * and with ANR capture on it reports a main-thread dispatch that runs past ANR_TIMEOUT_MILLIS.
 */
public class CrashHandler {
    /** A main-thread dispatch that lasts this long is reported as a stall. */
    public static final long ANR_TIMEOUT_MILLIS = 5000;
    /** The logcat lines that a stall report carries. */
    public static final int ANR_LOGCAT_LINES = 50;

    public static volatile Throwable lastCustomCrash;
    private static final CrashHandler instance = new CrashHandler();

    public CrashConfig config = new CrashConfig();
    public DeviceIdStore deviceIdStore;

    public static CrashHandler getInstance() {
        return instance;
    }

    public static void throwCustomCrash(Throwable e) {
        lastCustomCrash = e;
        LOG.e(e);
    }

    public void start(Context context) {
        deviceIdStore = new DeviceIdStore(context);
        if (config.getAnrEnabled()) {
            LooperMonitor.getInstance().postDelayed(ANR_TIMEOUT_MILLIS, new Runnable() {
                @Override
                public void run() {
                    throwCustomCrash(new Exception("ANR: main thread dispatch over " + ANR_TIMEOUT_MILLIS
                            + " ms, main thread cpu " + ThreadCpuTime.getThreadCpuTime(Process.myPid()) + " ms\n"
                            + TextUtils.join("\n", LogcatReader.readLogcat(ANR_LOGCAT_LINES, 0))));
                }
            });
        }
    }
}
