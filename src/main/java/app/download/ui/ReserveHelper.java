package app.download.ui;

import app.download.action.DownloadAction;

/**
 * Reserves a download that waits for Wi-Fi: the reserve is kept with its action, then reported.
 */
public class ReserveHelper {
    private static final ReserveHelper INSTANCE = new ReserveHelper();

    public static ReserveHelper getInstance() {
        return INSTANCE;
    }

    public void scheduleReserve(DownloadAction action, int status, ReserveCallback callback) {
        RecordSaver.getInstance().save(action);
        callback.onReserved(action);
    }
}
