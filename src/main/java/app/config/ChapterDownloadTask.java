package app.config;

/** Packs the stored events every minute. */
public class ChapterDownloadTask extends BaseRequest {
    public long lastRun;

    public ChapterDownloadTask(TrackerCore appState) {
        super(appState);
    }

    @Override
    public long getNextTime() {
        return lastRun + 60000L;
    }

    @Override
    public String getTag() {
        return "p";
    }

    @Override
    public boolean isRequestEnabled() {
        return true;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        appState.getEventPacker().pack();
        return true;
    }
}
