/*
 * Declares the record store that the downloader reads and updates by int download id. It holds
 * whole DownloadInfo records, the library's b chunks (sub-chunks also carry a host chunk index)
 * and DownloadTask segments kept in a Long-keyed map. Look-ups by url or mime type return lists.
 */
package app.download2;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.List;
import java.util.Map;

import app.download.segment.DownloadTask;

/**
 * Store of download records and their chunks. The on* methods set a record's status, save it and
 * return it (null when the id has no record).
 */
public interface DownloadDao {
    DownloadInfo getDownloadInfo(int downloadId);

    List<DownloadInfo> getDownloadInfoList(String url);

    List<DownloadInfo> getFailedDownloadInfos(String mimeType);

    List<DownloadInfo> getSuccessfulDownloadInfos(String mimeType);

    List<DownloadInfo> getUnfinishedDownloadInfos(String mimeType);

    List<DownloadInfo> getAllDownloadInfo();

    boolean updateDownloadInfo(DownloadInfo downloadInfo);

    void cacheDownloadInfo(DownloadInfo downloadInfo);

    DownloadInfo onDownloadCanceled(int downloadId);

    DownloadInfo onDownloadIntercepted(int downloadId);

    DownloadInfo onDownloadRetry(int downloadId);

    DownloadInfo onDownloadPrepared(int downloadId);

    DownloadInfo updateChunkCount(int downloadId, int chunkCount);

    DownloadInfo onDownloadProgress(int downloadId, long currentBytes);

    DownloadInfo onDownloadConnected(int downloadId, long totalBytes, String mimeType, String name);

    DownloadInfo onDownloadCompleted(int downloadId, long totalBytes);

    DownloadInfo onDownloadError(int downloadId, long currentBytes);

    DownloadInfo onDownloadPaused(int downloadId, long currentBytes);

    List<b> getChunks(int downloadId);

    void setChunks(int downloadId, List<b> chunks);

    void syncChunks(int downloadId, List<b> chunks);

    void addChunk(b chunk);

    void addSubChunk(b chunk);

    void updateChunk(int downloadId, int chunkIndex, long currentOffset);

    /**
     * Both sub-chunk updates take the sub-chunk's chunkIndex together with its hostChunkIndex; the
     * first sets its offset, the second gives it newChunkIndex.
     */
    void updateSubChunkOffset(int downloadId, int chunkIndex, int hostChunkIndex, long currentOffset);

    void updateSubChunkIndex(int downloadId, int chunkIndex, int hostChunkIndex, int newChunkIndex);

    void removeAllChunks(int downloadId);

    Map<Long, DownloadTask> getSegmentMap(int downloadId);

    List<DownloadTask> getSegments(int downloadId);

    boolean updateSegments(int downloadId, Map<Long, DownloadTask> segments);

    void removeSegments(int downloadId);

    /**
     * These two removals report success as a boolean, unlike removeAllChunks, removeSegments and
     * clearData.
     */
    boolean removeDownloadInfo(int downloadId);

    boolean removeDownloadTaskData(int downloadId);

    void clearData();

    boolean isSyncSuccess();

    boolean ensureDownloadCacheSyncSuccess();
}
