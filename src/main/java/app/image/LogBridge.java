/*
 * Static forwarding point from the image code to the Logger2 set at ImageFactory initialization;
 * info calls go to the logger's debug level, and every call is dropped while no logger is set.
 */
package app.image;

import image.loader.Logger2;

public class LogBridge {
    public static Logger2 logger;

    public static void setLogger(Logger2 newLogger) {
        logger = newLogger;
    }

    public static void info(String message) {
        // Copying the field to a local keeps a concurrent setLogger(null) from landing between the
        // check and the call.
        Logger2 current = logger;
        if (current != null) {
            current.debug(message);
        }
    }

    public static void info(String tag, String message) {
        Logger2 current = logger;
        if (current != null) {
            current.debug(tag, message);
        }
    }

    public static void warn(String message) {
        Logger2 current = logger;
        if (current != null) {
            current.warn(message);
        }
    }

    public static void warn(String tag, String message) {
        Logger2 current = logger;
        if (current != null) {
            current.warn(tag, message);
        }
    }
}
