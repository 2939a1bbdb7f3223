/*
 * Posts the stored packs once through EventPacker.send; while any stays unsent, it retries on the
 * retry delays until all go.
 */
package app.config;

/** Sends the stored packs now, after PackAndSendTask. */
public class SendTask extends BaseRequest {
    public SendTask(TrackerCore appState) {
        super(appState);
    }

    @Override
    public String getTag() {
        return "sn";
    }

    @Override
    public boolean sendRequest() throws Exception {
        return appState.getEventPacker().send();
    }
}
