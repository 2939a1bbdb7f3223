package app.config;

/** Turns the tracker's detailed log on or off. */
public class LogSwitch {
    public static void setEnabled(boolean enabled) {
        EventLogger.loggable = enabled;
    }
}
