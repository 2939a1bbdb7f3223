package app.config;

/** The heartbeat while AB is on: flushes the waiting events every minute. */
public class DanmuCacheChecker extends RepeatingRequest {
    public DanmuCacheChecker(TrackerCore appState) {
        super(appState);
    }

    @Override
    public String getTag() {
        return "h";
    }

    @Override
    public boolean run() throws Exception {
        TrackerCore.flush();
        return true;
    }
}
