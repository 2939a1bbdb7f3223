package app.config;

/** Packs the stored events now (a session ended). */
public class PackAndSendTask extends BaseRequest {
    public PackAndSendTask(TrackerCore appState) {
        super(appState);
    }

    @Override
    public String getTag() {
        return "pn";
    }

    @Override
    public boolean sendRequest() throws Exception {
        appState.getEventPacker().pack();
        return true;
    }
}
