package dfputil;

import com.torbedor.iReader.tools.LOG;

/** Logs the fingerprint's errors, which never reach the app. */
public class ExceptionLogger {

    public static void logException(Throwable t) {
        LOG.E("dfp", String.valueOf(t), t);
    }
}
