package app.download.ui;

import app.download.action.DownloadAction;

/**
 * Told when a paused download's reserve is set.
 */
public interface ReserveCallback {
    void onReserved(DownloadAction action);
}
