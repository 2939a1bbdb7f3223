package app.download.ui;

/**
 * Where an ad's app is found on the device: its path, and whether that copy is flagged as already
 * there (installed in this version or newer).
 */
public class TaskResult {
    private final String path;
    private final boolean flagged;

    public TaskResult(String path, boolean flagged) {
        this.path = path;
        this.flagged = flagged;
    }

    public String getPath() {
        return path;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
