package app.download.engine;

import app.download2.DownloadManager2;

/**
 * Where a download's writes go besides this process's store: the other side when this is the
 * independent process, none otherwise.
 */
public class DownloadManagerLookup {
    public static DownloadManager2 find(boolean independentProcess) {
        return independentProcess ? BookIdeaData.getProcessProxy(true) : null;
    }
}
