/*
 * Singleton with no state. save adds the action to TaskModelBox, the same store that ModelBox
 * reads from.
 */
package app.download.ui;

import app.download.action.DownloadAction;

/**
 * Keeps a changed download action.
 */
public class RecordSaver {
    private static final RecordSaver INSTANCE = new RecordSaver();

    public static RecordSaver getInstance() {
        return INSTANCE;
    }

    public void save(DownloadAction action) {
        TaskModelBox.getInstance().addAction(action);
    }
}
