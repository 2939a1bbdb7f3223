/*
 * Declares the record store's binder calls: record queries by id, url, name, tag and host, status
 * and progress updates, chunk saves and listener registration. Stub hands itself out as the binder
 * and turns a binder back into the interface by a plain cast.
 */
package download.http;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.List;
import java.util.Map;

import app.download.segment.DownloadTask;

/**
 * The binder interface of the downloader's record store service (SqlDownloadCacheService); calls
 * within this app reach the Stub object itself.
 */
public interface RemoteDownloadCache extends IInterface {
    void saveInfo(DownloadInfo info) throws RemoteException;
    DownloadInfo queryInfo(int id) throws RemoteException;
    DownloadInfo queryLatestInfo(int id) throws RemoteException;
    DownloadInfo queryCompletedInfo(int id) throws RemoteException;
    void updateProgress(int id, int versionCode, int status, long currentOffset) throws RemoteException;
    DownloadInfo queryInfoOrNull(int downloadId) throws RemoteException;
    void updateStatus(int id, int status, int chunkCount, int totalBytes) throws RemoteException;
    void saveChunks(int downloadId, List<b> chunks) throws RemoteException;
    void saveChunk(b chunk) throws RemoteException;
    void unbindService() throws RemoteException;
    DownloadInfo queryInfoByTime(int id, long curTime) throws RemoteException;
    void updateChunk(b chunk) throws RemoteException;
    List<DownloadInfo> queryInfosByName(String title) throws RemoteException;
    DownloadInfo queryInfoByTaskId(int taskId) throws RemoteException;
    List<DownloadInfo> queryInfosByUrl(String url) throws RemoteException;
    List<DownloadInfo> queryInfosByTag(String tag) throws RemoteException;
    boolean hasInfo(int id) throws RemoteException;
    boolean isCompleted(int id) throws RemoteException;
    void updateDownloadedBytes(int id, int chunkIndex, long downloadedBytes) throws RemoteException;
    List<DownloadInfo> queryInfosByHost(String host) throws RemoteException;
    List<b> queryChunks(int id) throws RemoteException;
    void deleteInfo(int id) throws RemoteException;
    boolean isEmpty() throws RemoteException;
    DownloadInfo queryInfoByIndex(int start, int end) throws RemoteException;
    List<DownloadInfo> queryAllInfos() throws RemoteException;
    void clearAll() throws RemoteException;
    boolean isDatabaseReady() throws RemoteException;
    boolean insertInfo(DownloadInfo info) throws RemoteException;
    DownloadInfo queryInfoByIdAndTime(int id, long curTime) throws RemoteException;
    DownloadInfo queryInfoBySize(int id, long size) throws RemoteException;
    DownloadInfo queryInfoByKey(int id, long time, String url, String name) throws RemoteException;
    DownloadInfo queryInfoByIdAndSize(int id, long size) throws RemoteException;
    void saveChunkList(int downloadId, List<b> chunks) throws RemoteException;
    /**
     * Takes a PendingListener, whose onLoaded receives stored records and their chunks as maps
     * keyed by integer.
     */
    void registerListener(PendingListener listener) throws RemoteException;

    /**
     * Abstract, so a subclass supplies every call of the interface; asBinder returns the object
     * itself, so the binder handed out is this Stub.
     */
    abstract class Stub extends Binder implements RemoteDownloadCache {
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * A plain cast: a binder that is not a RemoteDownloadCache object, such as a proxy from
         * another process, throws ClassCastException, while a null binder gives null.
         */
        public static RemoteDownloadCache asInterface(IBinder binder) {
            return (RemoteDownloadCache) binder;
        }
    }
}
