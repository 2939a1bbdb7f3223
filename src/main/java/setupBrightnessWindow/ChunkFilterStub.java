package setupBrightnessWindow;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Decides, for a download, whether it may go on.
 */
public interface ChunkFilterStub {
    boolean accept(DownloadInfo info);
    boolean filter(DownloadInfo info);
    boolean check(DownloadInfo info);
}
