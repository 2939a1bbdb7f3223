package app.image;

import image.loader.Logger;

/**
 * Static forwarding to the logger set by initialize; every call is dropped while no logger is set.
 */
public class LogBridge {
    public static Logger logger;

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    /**
     * Info messages go to the logger's debug level.
     */
    public static void info(String message) {
        // Read once into a local so the null check and the call see the same logger.
        Logger current = logger;
        if (current != null) {
            current.debug(message);
        }
    }

    public static void info(String tag, String message) {
        Logger current = logger;
        if (current != null) {
            current.debug(tag, message);
        }
    }

    public static void warn(String message) {
        Logger current = logger;
        if (current != null) {
            current.warn(message);
        }
    }

    public static void warn(String tag, String message) {
        Logger current = logger;
        if (current != null) {
            current.warn(tag, message);
        }
    }
}
