package app.config;

/** The heartbeat while AB is on: flushes the waiting events every minute. */
public class DanmuCacheChecker extends BaseRequest {
    public long lastRun;

    public DanmuCacheChecker(TrackerCore appState) {
        super(appState);
    }

    @Override
    public long getNextTime() {
        return lastRun + 60000L;
    }

    @Override
    public String getTag() {
        return "h";
    }

    @Override
    public boolean isRequestEnabled() {
        return true;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        TrackerCore.flush();
        return true;
    }
}
