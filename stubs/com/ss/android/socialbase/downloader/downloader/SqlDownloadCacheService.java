package com.ss.android.socialbase.downloader.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import download.http.IdeaResponse;
import download.http.PendingListener;
import download.http.RemoteDownloadCache;
import download.http.SyncCallback;

/**
 * Stand-in for the outside downloader SDK's record store service: bound (OooO00o), it answers the
 * store's binder calls from the downloader's database.
 */
public class SqlDownloadCacheService extends Service {
    public IdeaResponse store;

    public static void OooO00o(Context context, ServiceConnection connection) {
        if (context != null) {
            context.bindService(new Intent(context, SqlDownloadCacheService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // One IdeaResponse is made per service instance, on the first bind; every later bind gets
        // a new binder over that same store.
        if (store == null) {
            store = new IdeaResponse(this);
        }
        final IdeaResponse db = store;
        return new RemoteDownloadCache.Stub() {
            @Override
            public void registerListener(final PendingListener listener) throws RemoteException {
                if (listener == null) {
                    return;
                }
                final SparseArray<DownloadInfo> infos = new SparseArray<>();
                final SparseArray<List<b>> chunks = new SparseArray<>();
                // startSync is handed the two empty sparse arrays; when its onFinished fires,
                // whatever they then hold is copied entry by entry, key for key, into hash maps
                // for onLoaded.
                db.startSync(infos, chunks, new SyncCallback() {
                    @Override
                    public void onFinished() {
                        Map<Integer, DownloadInfo> infoMap = new HashMap<>();
                        Map<Integer, List<b>> chunkMap = new HashMap<>();
                        for (int i = 0; i < infos.size(); i++) {
                            infoMap.put(infos.keyAt(i), infos.valueAt(i));
                        }
                        for (int i = 0; i < chunks.size(); i++) {
                            chunkMap.put(chunks.keyAt(i), chunks.valueAt(i));
                        }
                        try {
                            listener.onLoaded(infoMap, chunkMap);
                        } catch (RemoteException e) {
                            // A failed remote onLoaded is only printed; nothing retries it.
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void unbindService() {
            }

            @Override
            public void saveInfo(DownloadInfo info) {
                db.updateDownloadInfo(info);
            }

            @Override
            public boolean insertInfo(DownloadInfo info) {
                return db.updateDownloadInfo(info);
            }

            @Override
            public DownloadInfo queryInfo(int id) {
                return db.getDownloadInfo(id);
            }

            @Override
            public DownloadInfo queryLatestInfo(int id) {
                return db.onDownloadCanceled(id);
            }

            @Override
            public DownloadInfo queryCompletedInfo(int id) {
                return db.onDownloadIntercepted(id);
            }

            @Override
            public DownloadInfo queryInfoOrNull(int id) {
                return db.onDownloadRetry(id);
            }

            @Override
            public DownloadInfo queryInfoByTaskId(int id) {
                return db.onDownloadPrepared(id);
            }

            @Override
            public DownloadInfo queryInfoByTime(int id, long bytes) {
                return db.onDownloadProgress(id, bytes);
            }

            @Override
            public DownloadInfo queryInfoByIdAndTime(int id, long bytes) {
                return db.onDownloadCompleted(id, bytes);
            }

            @Override
            public DownloadInfo queryInfoBySize(int id, long bytes) {
                return db.onDownloadError(id, bytes);
            }

            @Override
            public DownloadInfo queryInfoByIdAndSize(int id, long bytes) {
                return db.onDownloadPaused(id, bytes);
            }

            @Override
            public DownloadInfo queryInfoByKey(int id, long total, String mimeType, String name) {
                return db.onDownloadConnected(id, total, mimeType, name);
            }

            @Override
            public DownloadInfo queryInfoByIndex(int id, int chunkCount) {
                return db.updateChunkCount(id, chunkCount);
            }

            @Override
            public void updateProgress(int id, int chunkIndex, int hostChunkIndex, long offset) {
                db.updateSubChunkOffset(id, chunkIndex, hostChunkIndex, offset);
            }

            @Override
            public void updateStatus(int id, int chunkIndex, int hostChunkIndex, int newChunkIndex) {
                db.updateSubChunkIndex(id, chunkIndex, hostChunkIndex, newChunkIndex);
            }

            @Override
            public void saveChunks(int id, List<b> list) {
                db.syncChunks(id, list);
            }

            @Override
            public void saveChunkList(int id, List<b> list) {
                db.setChunks(id, list);
            }

            @Override
            public void saveChunk(b chunk) {
                db.addChunk(chunk);
            }

            @Override
            public void updateChunk(b chunk) {
                db.addSubChunk(chunk);
            }

            @Override
            public void updateDownloadedBytes(int id, int chunkIndex, long offset) {
                db.updateChunk(id, chunkIndex, offset);
            }

            @Override
            public List<b> queryChunks(int id) {
                return db.getChunks(id);
            }

            @Override
            public void deleteInfo(int id) {
                db.removeAllChunks(id);
            }

            @Override
            public boolean hasInfo(int id) {
                return db.removeDownloadInfo(id);
            }

            @Override
            public boolean isCompleted(int id) {
                return db.removeDownloadTaskData(id);
            }

            @Override
            public boolean isEmpty() {
                return db.isSyncSuccess();
            }

            @Override
            public boolean isDatabaseReady() {
                return db.ensureDownloadCacheSyncSuccess();
            }

            @Override
            public List<DownloadInfo> queryAllInfos() {
                return db.getAllDownloadInfo();
            }

            @Override
            public List<DownloadInfo> queryInfosByUrl(String url) {
                return db.getDownloadInfoList(url);
            }

            @Override
            public List<DownloadInfo> queryInfosByHost(String mimeType) {
                return db.getFailedDownloadInfos(mimeType);
            }

            @Override
            public List<DownloadInfo> queryInfosByTag(String mimeType) {
                return db.getSuccessfulDownloadInfos(mimeType);
            }

            @Override
            public List<DownloadInfo> queryInfosByName(String mimeType) {
                return db.getUnfinishedDownloadInfos(mimeType);
            }

            @Override
            public void clearAll() {
                db.clearData();
            }
        };
    }
}
