package app.config;

/** Builds the header that every request and pack carries, once, before the other tasks. */
public class ConfigDefaults extends BaseRequest {
    public ConfigDefaults(TrackerCore appState) {
        super(appState);
    }

    @Override
    public String getTag() {
        return "d";
    }

    @Override
    public boolean sendRequest() throws Exception {
        return appState.getHeaderInfo().buildHeader();
    }
}
