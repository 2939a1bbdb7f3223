package app.download.ui;

import android.util.Log;

/**
 * The disk-space handler of a download: it learns the id its start call gave.
 */
public class ClearSpaceHandler {
    public int downloadId;

    public void onStartResult(int id) {
        downloadId = id;
        Log.d("ClearSpaceHandler", "download " + id);
    }
}
