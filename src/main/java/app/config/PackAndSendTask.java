package app.config;

/** Packs the stored events now (a session ended). */
public class PackAndSendTask extends BaseRequest {
    public long lastRun;

    public PackAndSendTask(TrackerCore appState) {
        super(appState);
    }

    @Override
    public long getNextTime() {
        return 0L;
    }

    @Override
    public long[] getRetryDelays() {
        return CartoonPageConfig.retryDelays;
    }

    @Override
    public String getTag() {
        return "pn";
    }

    @Override
    public boolean isRequestEnabled() {
        return false;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        appState.getEventPacker().pack();
        return true;
    }
}
