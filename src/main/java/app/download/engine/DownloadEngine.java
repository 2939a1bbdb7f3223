package app.download.engine;

import app.download2.DownloadManager2;

/**
 * The download manager of a process side: this process's (false) or the independent one's (true).
 */
public class DownloadEngine {
    public static DownloadManager2 getManager(boolean independent) {
        return BookIdeaData.getProcessProxy(independent);
    }
}
