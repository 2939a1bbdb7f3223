package app.config;

/** The auto-active request: posts the header to the active address once. */
public class DanmuHttpListener extends BaseRequest {
    public DanmuHttpListener(TrackerCore appState) {
        super(appState);
    }

    @Override
    public String getTag() {
        return "a";
    }

    @Override
    public boolean sendRequest() throws Exception {
        return BookCoverHelper.requestJson(appState.getUriConfig().getActiveUri(), appState.getHeaderInfo().getHeader()) != null;
    }
}
