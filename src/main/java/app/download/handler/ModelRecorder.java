package app.download.handler;

import app.download.action.DownloadAction;
import app.download.ui.RecordSaver;

/**
 * Records the action of a download whose click became a reserve.
 */
public class ModelRecorder {
    private static final ModelRecorder INSTANCE = new ModelRecorder();

    public static ModelRecorder getInstance() {
        return INSTANCE;
    }

    public void recordAction(DownloadAction action) {
        if (action != null) {
            RecordSaver.getInstance().save(action);
        }
    }
}
