package com.torbedor.iReader.crashcollect;

import com.torbedor.iReader.tools.LOG;

/**
 * Reports a caught error as a custom crash: the app goes on, the error is logged and kept as the
 * last one reported.
 */
public class CrashHandler {
    public static volatile Throwable lastCustomCrash;
    private static final CrashHandler instance = new CrashHandler();

    public static CrashHandler getInstance() {
        return instance;
    }

    public static void throwCustomCrash(Throwable e) {
        lastCustomCrash = e;
        LOG.e(e);
    }
}
