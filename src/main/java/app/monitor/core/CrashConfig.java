/*
 * Holds crash-reporting settings as mutable public fields with defaults: reporting on, an upload
 * endpoint, a log limit of 512, one retry, and debug and ANR capture off.
 */
package app.monitor.core;

import app.monitor.api.CrashListener;

/**
 * crash 上报配置。
 */
public class CrashConfig {

    /** 总开关 */
    public boolean enabled = true;

    /** 上报目标 URL */
    public String uploadUrl = "http://collector.example/apm/collect/crash/";

    public int logLimit = 512;

    public int retryCount = 1;

    public boolean debug = false;

    /** ANR 捕获开关 */
    public boolean anrEnabled = false;

    /**
     * Static, so one listener is shared by every config instance.
     */
    public static CrashListener listener;
    
    public String getUploadUrl() {
        return uploadUrl;
    }
    
    public int getLogLimit() {
        return logLimit;
    }
    
    public int getRetryCount() {
        return retryCount;
    }
    
    public boolean getAnrEnabled() {
        return anrEnabled;
    }
}
