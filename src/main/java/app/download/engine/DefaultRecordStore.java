package app.download.engine;

import com.ss.android.socialbase.downloader.network.l;

import app.download2.ConnectionCreator;

/**
 * Chunk count for the network level: one on a poor network, up to four on an excellent one,
 * three when the level is unknown.
 */
public class DefaultRecordStore implements ConnectionCreator {
    @Override
    public int openConnection(int downloadId, l level) {
        if (level == null) {
            return 3;
        }
        switch (level) {
            case POOR:
                return 1;
            case MODERATE:
                return 2;
            case EXCELLENT:
                return 4;
            default:
                return 3;
        }
    }
}
