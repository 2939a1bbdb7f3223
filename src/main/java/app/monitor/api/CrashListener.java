package app.monitor.api;

/**
 * Told of the crashes that the monitor collects; CrashConfig holds the one in use.
 */
public interface CrashListener {
}
