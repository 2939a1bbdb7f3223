package app.config;

/** Builds the header that every request and pack carries, once, before the other tasks. */
public class ConfigDefaults extends BaseRequest {
    public long lastRun;

    public ConfigDefaults(TrackerCore appState) {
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
        return "d";
    }

    @Override
    public boolean isRequestEnabled() {
        return false;
    }

    @Override
    public boolean sendRequest() throws Exception {
        lastRun = System.currentTimeMillis();
        return appState.getHeaderInfo().buildHeader();
    }
}
