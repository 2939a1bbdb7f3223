/*
 * Routes logcat output through public static switches that any caller can change at run time.
 * enabled is a master switch over the per-level flags, and setAllEnabled sets all six together.
 * logError, logErrorTagged and error write with Log.e when logEnabled and enabled are both on. log
 * and info write with Log.i under infoEnabled, and debug writes with Log.d under debugEnabled.
 * Each message written is logPrefix, then separator, then the text, under the class tag unless a
 * tag argument is given.
 */
package mcs.util;

import android.util.Log;

public class Logger2 {

    //log信息的提示标志
    public static String logPrefix = "MCS";

    //log标签
    public static final String tag = "mcssdk---";

    //控制是否输出Log到logcat
    public static boolean logEnabled = true;

    //控制是否发掘信息输出自logcat
    public static boolean debugEnabled;

    //控制是否信息输出自logcat的（info的log日志）
    public static boolean infoEnabled = true;

    //控制是否冗长信息输出自logcat
    public static boolean verboseEnabled;

    //控制是否跟踪信息输出自logcat
    public static boolean traceEnabled = true;

    //log信息的分割线
    public static String separator = "-->";

    //Log辅助工具类的总开关，控制是否关闭所有Log的输出
    public static boolean enabled = true;

    public static void logVerbose(final String message) {

        if (verboseEnabled && enabled) {
            final String line = logPrefix + separator + message;
           
        }

    }

    public static void logInfo(final String message) {

        if (infoEnabled && enabled) {

            final String line = logPrefix + separator + message;

        }
    }

    public static void logInfoTagged(final String tag, final String message) {
        if (infoEnabled && enabled) {
            final String line = logPrefix + separator + message;

        }
    }

    /**
     * Checks only logEnabled and ignores the master switch, and prints through printStackTrace
     * rather than through Log.
     */
    public static void printException(Exception ex) {
        if (logEnabled) {
            ex.printStackTrace();
        }
    }

    public static void logError(final String message) {
        if (logEnabled && enabled) {
            Log.e(tag, logPrefix + separator + message);

        }
    }

    /**
     * Also ignores the master switch, and logs only the throwable's toString, with no stack trace
     * and no prefix.
     */
    public static void logThrowable(final String tag, final Throwable throwable) {

        if (logEnabled) {
            Log.e(tag, throwable.toString());
        }
    }

    /**
     * The tag argument replaces the class tag, but the message still gets the prefix and
     * separator.
     */
    public static void logErrorTagged(final String tag, final String message) {
        if (logEnabled && enabled) {
            Log.e(tag, logPrefix + separator + message);

        }
    }

    public static String getSeparator() {
        return separator;
    }

    public static String getTagPrefix() {
        return logPrefix;
    }

    public static void logVerboseTagged(final String tag, final String message) {

        if (verboseEnabled && enabled) {
            final String line = logPrefix + separator + message;
    
        }

    }

    public static boolean isInfoEnabled() {
        return infoEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isVerboseEnabled() {
        return verboseEnabled;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    /**
     * Unlike the single-flag setters, this also sets the master switch, so setAllEnabled(true)
     * restores output that enabled = false had silenced.
     */
    public static void setAllEnabled(final boolean all) {

        enabled = all;

        debugEnabled = all;
        infoEnabled = all;
        verboseEnabled = all;
        traceEnabled = all;

        logEnabled = all;

    }

    public static void setInfoEnabled(final boolean infoEnabled) {
        Logger2.infoEnabled = infoEnabled;
    }

    public static void setLogEnabled(final boolean logEnabled) {
        Logger2.logEnabled = logEnabled;
    }

    public static void setTraceEnabled(final boolean traceEnabled) {
        Logger2.traceEnabled = traceEnabled;
    }

    public static void setSeparator(final String separator) {
        Logger2.separator = separator;
    }

    public static void setVerboseEnabled(final boolean verboseEnabled) {
        Logger2.verboseEnabled = verboseEnabled;
    }

    public static void setTagPrefix(final String tagPrefix) {
        Logger2.logPrefix = tagPrefix;
    }

    public static void setDebugEnabled(final boolean warnEnabled) {
        Logger2.debugEnabled = warnEnabled;
    }

    public static void logDebugTagged(final String tag, final String message) {
        if (debugEnabled && enabled) {
            final String line = logPrefix + separator + message;

        }
    }

    public static void logDebug(final String message) {
        if (debugEnabled && enabled) {
            final String line = logPrefix + separator + message;

        }
    }

    public static void logTrace(final String message) {
        if (traceEnabled && enabled) {
            final String line = logPrefix + separator + message;
         
        }
    }

    public static void logTraceTagged(final String tag, final String message) {
        if (traceEnabled && enabled) {

            final String line = logPrefix + separator + message;
           
        }
    }

    // The socket push (app.conn, app.push) logs through the methods below.

    public static void log(final String message) {
        // With the defaults, "hello" is written as "MCS-->hello" under the tag "mcssdk---".
        if (infoEnabled && enabled) {
            Log.i(tag, logPrefix + separator + message);
        }
    }

    public static void info(final String message) {
        log(message);
    }

    /**
     * debugEnabled starts false, so nothing appears until setDebugEnabled(true) or
     * setAllEnabled(true) is called.
     */
    public static void debug(final String message) {
        if (debugEnabled && enabled) {
            Log.d(tag, logPrefix + separator + message);
        }
    }

    /**
     * Passing the throwable makes Log.e append its stack trace after the prefixed message.
     */
    public static void logError(final String message, final Throwable throwable) {
        if (logEnabled && enabled) {
            Log.e(tag, logPrefix + separator + message, throwable);
        }
    }

    public static void error(final String tag, final Throwable throwable) {
        if (logEnabled && enabled) {
            // The throwable appears twice: its toString forms the message text, and it is also
            // passed so that its stack trace is logged.
            Log.e(tag, logPrefix + separator + throwable, throwable);
        }
    }

    /**
     * Uses the class tag, which the parameter of the two-argument form would otherwise shadow.
     */
    public static void error(final Throwable throwable) {
        error(tag, throwable);
    }
}
