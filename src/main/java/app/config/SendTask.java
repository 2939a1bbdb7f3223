package app.config;

/** Sends the stored packs now, after PackAndSendTask. */
public class SendTask extends BaseRequest {
    public long lastRun;

    public SendTask(TrackerCore appState) {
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
        return "sn";
    }

    @Override
    public boolean isRequestEnabled() {
        return false;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        return appState.getEventPacker().send();
    }
}
