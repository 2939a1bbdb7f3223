/*
 * Posts the stored packs each minute through EventPacker.send; a pack left unsent makes it wait
 * the next retry delay instead.
 */
package app.config;

/** Sends the stored packs every minute. */
public class ReportRequest extends RepeatingRequest {
    public ReportRequest(TrackerCore appState) {
        super(appState);
    }

    @Override
    public String getTag() {
        return "s";
    }

    @Override
    public boolean run() throws Exception {
        return appState.getEventPacker().send();
    }
}
