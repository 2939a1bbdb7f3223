package cartoon;

import com.torbedor.iReader.cartoon.ParserPaints;

/**
 * Hears a chapter list download. Status 1: started; 2: failed (the list kept from the last
 * download, or null); 3: the kept list, before the download; 4: the downloaded list. A listener
 * overrides either name; the task calls onDownloadResult, which hands on to onStatusChanged.
 */
public abstract class PaintDownloadListener {
    public static final int STATUS_START = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_CACHED = 3;
    public static final int STATUS_SUCCESS = 4;

    public void onDownloadResult(int type, ParserPaints paints, String statisticsInfo) {
        onStatusChanged(type, paints, statisticsInfo);
    }

    public void onStatusChanged(int status, ParserPaints paints, String msg) {
    }
}
