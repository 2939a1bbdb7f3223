package app.config;

/** A tracker task that runs every minute, from its last run: run() does its work. */
public abstract class RepeatingRequest extends BaseRequest {
    public long lastRun;

    public RepeatingRequest(TrackerCore appState) {
        super(appState);
    }

    /** The task's work; true when it was done. */
    public abstract boolean run() throws Exception;

    @Override
    public long getNextTime() {
        return lastRun + 60000L;
    }

    @Override
    public boolean isRequestEnabled() {
        return true;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        return run();
    }
}
