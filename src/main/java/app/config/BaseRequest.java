package app.config;

/**
 * A task that the tracker's network thread runs and posts again after getDelay(). isDone() runs
 * it once it is due: a success waits for the next due time, a failure for the next retry delay.
 * A task whose request is not repeated (isRequestEnabled false) is done after its first success.
 */
public abstract class BaseRequest {
    public final TrackerCore appState;
    public int failures;
    public long retryAt;
    public volatile boolean cancelled;

    public BaseRequest(TrackerCore appState) {
        this.appState = appState;
    }

    /** When the task is due next: by default at once. */
    public long getNextTime() {
        return 0L;
    }

    public long[] getRetryDelays() {
        return CartoonPageConfig.retryDelays;
    }

    public abstract String getTag();

    /** Whether the request repeats: by default it is done after its first success. */
    public boolean isRequestEnabled() {
        return false;
    }

    public abstract boolean sendRequest() throws Exception;

    public boolean isDone() {
        if (cancelled) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (Math.max(retryAt, getNextTime()) > now) {
            return false;
        }
        boolean sent;
        try {
            sent = sendRequest();
        } catch (Exception e) {
            EventLogger.error(e);
            sent = false;
        }
        if (sent) {
            failures = 0;
            retryAt = 0L;
            return !isRequestEnabled();
        }
        long[] delays = getRetryDelays();
        retryAt = now + delays[Math.min(failures, delays.length - 1)];
        failures++;
        return false;
    }

    public long getDelay() {
        return Math.max(0L, Math.max(retryAt, getNextTime()) - System.currentTimeMillis());
    }

    public void cancel() {
        cancelled = true;
    }
}
