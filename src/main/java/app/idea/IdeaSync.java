package app.idea;

/**
 * Whether the book's ideas are being synced from the server; a fetch's result ends it.
 */
public class IdeaSync {
    private static final IdeaSync INSTANCE = new IdeaSync();
    private volatile boolean syncing;

    public static IdeaSync getInstance() {
        return INSTANCE;
    }

    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }
}
