package app.config;

/** The auto-active request: posts the header to the active address once. */
public class DanmuHttpListener extends BaseRequest {
    public long lastRun;

    public DanmuHttpListener(TrackerCore appState) {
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
        return "a";
    }

    @Override
    public boolean isRequestEnabled() {
        return false;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        return BookCoverHelper.requestJson(appState.getUriConfig().getActiveUri(), appState.getHeaderInfo().getHeader()) != null;
    }
}
