/*
 * Packs the stored events each minute through EventPacker.pack. It returns true even when nothing
 * was stored, so it never falls into the retry delays.
 */
package app.config;

/** Packs the stored events every minute. */
public class ChapterDownloadTask extends RepeatingRequest {
    public ChapterDownloadTask(TrackerCore appState) {
        super(appState);
    }

    @Override
    public String getTag() {
        return "p";
    }

    @Override
    public boolean run() throws Exception {
        appState.getEventPacker().pack();
        return true;
    }
}
