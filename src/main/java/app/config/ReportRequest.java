package app.config;

/** Sends the stored packs every minute. */
public class ReportRequest extends BaseRequest {
    public long lastRun;

    public ReportRequest(TrackerCore appState) {
        super(appState);
    }

    @Override
    public long getNextTime() {
        return lastRun + 60000L;
    }

    @Override
    public String getTag() {
        return "s";
    }

    @Override
    public boolean isRequestEnabled() {
        return true;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        return appState.getEventPacker().send();
    }
}
