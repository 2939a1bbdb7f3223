package setupBrightnessWindow;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Works on a finished download before it is reported finished, when it accepts it.
 */
public interface ChunkHandler {
    boolean canHandle(DownloadInfo info);

    void handle(DownloadInfo info) throws BaseException;
}
