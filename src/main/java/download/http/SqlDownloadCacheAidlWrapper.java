/*
 * Forwards download-cache reads and writes through an AIDL proxy from a bound Android service, and
 * tracks the binding in static state that every instance shares. The constructor asks
 * SqlDownloadCacheService to bind with this object as the ServiceConnection. onServiceConnected
 * stores the proxy, registers any listener queued while unbound, releases connectLatch and links
 * to the binder's death. Each data method calls the proxy only when it is non-null; otherwise, or
 * on RemoteException, it returns null, false or nothing. startSync waits on connectLatch off the
 * caller's thread so a bulk load can fill the caller's SparseArrays. Binder death leads to a
 * throttled rebind or, when that is declined, a delayed disconnect callback.
 */
package download.http;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.downloader.SqlDownloadCacheService;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.b;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.download.log.DownloadLogger;
import app.download.segment.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.ServiceHandle;
import download.util.DownloadUtils;

public class SqlDownloadCacheAidlWrapper implements ServiceConnection, ServiceHandle {
    /**
     * Static, so the attempt count, last attempt time and bound flag are shared by all instances
     * in the process, not kept per wrapper.
     */
    public static int bindCount = 0;
    public static long lastBindTime = 0;
    /**
     * Set true in onServiceConnected and false on disconnect or binder death; bindMainProcess and
     * rebindTask read it.
     */
    public static boolean bound = false;
    /**
     * Holds the registration task submitted in onServiceConnected, so startSync can cancel it
     * after a timeout.
     */
    public Future<?> bindFuture;
    /**
     * Null until onServiceConnected converts the binder and again after onServiceDisconnected,
     * which is why every forwarding method checks it before calling.
     */
    @Nullable
    public RemoteDownloadCache remoteService;
    public DownloadComponentManager.ServiceCreator.ServiceCallback callback;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds a listener given to setPendingListener while there is no proxy; the registration task
     * in onServiceConnected registers it once the proxy exists.
     */
    public PendingListener pendingListener = null;
    /**
     * Posted two seconds after binder death when bindMainProcess declines; it reports
     * disconnection only if no reconnect has set bound back to true by then, and
     * onServiceConnected removes it from the queue.
     */
    public Runnable rebindTask = new Runnable() {
        @Override
        public void run() {
            if (!bound) {
                if(callback != null) {
                    callback.onDisconnected();
                }
            }
        }
    };

    // Rebinds the cache service, limited in count and by a minimum interval since the last attempt.
    private boolean bindMainProcess() {
        // On Android O and later no rebind is attempted, so binderDied goes straight to posting
        // rebindTask when a callback is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return false;
        }
        if (bound) {
            return false;
        }
        // Attempts are allowed while the count is 0 through 5, so six rebinds pass; with the count
        // at 6 every later call is refused.
        if (bindCount > 5) {
            DownloadLogger.warn("SqlDownloadCacheAidlWra", "bindMainProcess: bind too many times!!! ");
            return false;
        }
        long now = System.currentTimeMillis();
        // Requires 15 000 ms since the last attempt: with lastBindTime 100 000 and now 110 000 the
        // gap of 10 000 is refused. Because lastBindTime starts at 0, the first attempt passes
        // this check.
        if (now - lastBindTime < 15 * 1000) {
            DownloadLogger.warn("SqlDownloadCacheAidlWra", "bindMainProcess: time too short since last bind!!! ");
            return false;
        }
        // The counters are updated before the bind runs, so an attempt is used up even if the
        // delayed bind later fails.
        bindCount ++;
        lastBindTime = now;
        // The bind runs on the main looper one second later; a true result means a bind was
        // scheduled, not that it succeeded.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            SqlDownloadCacheService.OooO00o(DownloadComponentManager.getAppContext(), SqlDownloadCacheAidlWrapper.this);
            }
        }, 1000);
        return true;
    }

    /**
     * Count of one, released by the first connection's registration step; later countDown calls
     * have no effect, so only the first connection unblocks startSync.
     */
    public CountDownLatch connectLatch = new CountDownLatch(1);

    public SqlDownloadCacheAidlWrapper() {
        // Binding starts during construction, so onServiceConnected can run before setCallback,
        // while callback is still null.
        SqlDownloadCacheService.OooO00o(DownloadComponentManager.getAppContext(), this);
    }

    @Override
    public void startSync(final SparseArray<DownloadInfo> infos, final SparseArray<List<b>> chunks, final SyncCallback listener) {
        // Runs on the CPU executor because the body blocks for up to 5000 ms on connectLatch.
        DownloadComponentManager.getCpuExecutor().submit(new Runnable() {
            @Override
            public void run() {
                boolean timeout = false;
                // Shared by the load callback and the timeout path so that onFinished runs at most
                // once, whichever comes first.
                final AtomicBoolean finished = new AtomicBoolean(false);
                // Registers at once if the proxy already exists; otherwise the listener waits in
                // pendingListener until onServiceConnected registers it.
                SqlDownloadCacheAidlWrapper.this.setPendingListener(new PendingListener.LoadCallback() {
                    @Override
                    public void onLoaded(Map<Integer, DownloadInfo> map, Map<Integer, List<b>> infoChunkMap) {
                        // Losing the compareAndSet means the timeout path has already reported
                        // completion, so late data is dropped.
                        if (!finished.compareAndSet(false, true)) {
                            return;
                        }
                        // The loaded maps are copied into the caller's arrays before onFinished,
                        // so the caller can read them inside the callback.
                        DownloadUtils.copyToSparse(infos, map);
                        DownloadUtils.copyToSparse(chunks, infoChunkMap);
                        listener.onFinished();
                        // Clearing afterwards goes through setPendingListener, which passes null
                        // to registerListener when the proxy exists.
                        SqlDownloadCacheAidlWrapper.this.setPendingListener(null);
                    }
                });
                try {
                    // await returns false when 5000 ms pass without countDown; an interrupt is
                    // caught here and leaves timeout false.
                    timeout = !connectLatch.await(5000, TimeUnit.MILLISECONDS);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (timeout) {
                    if (bindFuture != null) {
                        // Cancels the registration task with interruption so it does not register
                        // the listener after completion has been reported as a timeout.
                        bindFuture.cancel(true);
                    }
                }
                // Asks the remote side to unbind once the wait ends, timed out or not; nothing
                // happens while the proxy is null.
                unbindService();
                // On timeout, onFinished is reported with the caller's arrays untouched, unless
                // the load callback already claimed completion.
                if (timeout && finished.compareAndSet(false, true)) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }
        });
    }

    public void setPendingListener(PendingListener listener) {
        // Uses the same monitor as the registration task in onServiceConnected, so queuing a
        // listener and registering the queued one never interleave.
        synchronized (this) {
            if (remoteService != null) {
                try {
                    remoteService.registerListener(listener);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                pendingListener = listener;
            }
        }
    }

    @Override
    public Map<Long, DownloadTask> getSegmentMap(int id) {
        return null;
    }

    @Override
    public void removeSegments(int id) {

    }

    @Override
    public boolean updateSegments(int id, Map<Long, DownloadTask> taskMap) {
        return false;
    }

    public ArrayList<DownloadTask> getLocalDownloadInfos(int id) {
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Marking bound and removing rebindTask first cancels a disconnect report queued after an
        // earlier binder death.
        bound = true;
        mainHandler.removeCallbacks(rebindTask);
        try {
            // If conversion throws, remoteService keeps its previous value.
            remoteService = RemoteDownloadCache.Stub.asInterface(service);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Registration runs on the executor, and its Future is kept so startSync can cancel it.
        bindFuture = DownloadComponentManager.getCpuExecutor().submit(new Runnable() {
            @Override
            public void run() {
                synchronized (SqlDownloadCacheAidlWrapper.this) {
                    try {
                        if (pendingListener != null) {
                            if (remoteService != null) {
                                remoteService.registerListener(pendingListener);
                            }
                        }
                    } catch (Throwable t) {
                        // A failed registration is reported to the callback as a disconnection.
                        DownloadLogger.error("SqlDownloadCacheAidlWra", "onServiceConnected fail", t);
                        if (callback != null) {
                            callback.onDisconnected();
                        }
                    } finally {
                        // Released in finally, so startSync stops waiting once a connection
                        // exists, whether or not registration succeeded.
                        connectLatch.countDown();
                        try {
                            // On death the flag is cleared and a throttled rebind is tried; if it
                            // is declined and a callback is set, rebindTask reports the disconnect
                            // two seconds later. A failure from linkToDeath, such as an already
                            // dead binder, is swallowed.
                            service.linkToDeath(new IBinder.DeathRecipient() {
                                @Override
                                public void binderDied() {
                                    bound = false;
                                    if (!bindMainProcess()) {
                                        if(callback != null) {
                                            mainHandler.postDelayed(rebindTask, 2000);
                                        }
                                    }
                                }
                            }, 0);
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Dropping the proxy makes later forwarding calls no-ops; the latch and callback are left
        // untouched here.
        remoteService = null;
        bound = false;
    }

    @Override
    public void cacheDownloadInfo(DownloadInfo info) {
        // Like every forwarding method below, a RemoteException is printed and swallowed, so
        // callers cannot tell a failed remote write from a skipped one.
        try {
            if (remoteService != null) {
                remoteService.saveInfo(info);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DownloadInfo getDownloadInfo(int id) {
        // A null result covers three cases: not connected, a remote failure, or the remote
        // returning null.
        try {
            if (remoteService != null) {
                return remoteService.queryInfo(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DownloadInfo onDownloadCanceled(int id) {
        try {
            if (remoteService != null) {
                return remoteService.queryLatestInfo(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DownloadInfo onDownloadIntercepted(int id) {
        try {
            if (remoteService != null) {
                return remoteService.queryCompletedInfo(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void updateSubChunkOffset(int id, int versionCode, int status, long currentOffset) {
        try {
            if (remoteService != null) {
                remoteService.updateProgress(id, versionCode, status, currentOffset);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DownloadInfo onDownloadRetry(int downloadId) {
        try {
            if (remoteService != null) {
                // Forwards to queryInfoOrNull, so a null answer may come from the remote side as
                // well as from the checks here.
                return remoteService.queryInfoOrNull(downloadId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void updateSubChunkIndex(int id, int status, int chunkCount, int totalBytes) {
        try {
            if (remoteService != null) {
                remoteService.updateStatus(id, status, chunkCount, totalBytes);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void syncChunks(int downloadId, List<b> chunks) {
        try {
            if (remoteService != null) {
                remoteService.saveChunks(downloadId, chunks);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addChunk(b chunk) {
        try {
            if (remoteService != null) {
                remoteService.saveChunk(chunk);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void unbindService() {
        try {
            if (remoteService != null) {
                // Only the remote side is asked to unbind; the local proxy field is kept.
                remoteService.unbindService();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List getSegments(int downloadId) {
        // Returns whatever getLocalDownloadInfos yields for the id, unchanged.
        return getLocalDownloadInfos(downloadId);
    }

    @Override
    public DownloadInfo onDownloadProgress(int id, long curTime) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfoByTime(id, curTime);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void addSubChunk(b chunk) {
        try {
            if (remoteService != null) {
                remoteService.updateChunk(chunk);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<DownloadInfo> getUnfinishedDownloadInfos(String title) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfosByName(title);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DownloadInfo onDownloadPrepared(int taskId) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfoByTaskId(taskId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<DownloadInfo> getDownloadInfoList(String url) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfosByUrl(url);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<DownloadInfo> getSuccessfulDownloadInfos(String tag) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfosByTag(tag);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean removeDownloadInfo(int id) {
        try {
            if (remoteService != null) {
                // Returns the remote hasInfo answer for the id; false while unconnected or after a
                // remote failure.
                return remoteService.hasInfo(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean removeDownloadTaskData(int id) {
        try {
            if (remoteService != null) {
                // Returns the remote isCompleted answer for the id, with false also standing for
                // unconnected or failed.
                return remoteService.isCompleted(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setCallback(DownloadComponentManager.ServiceCreator.ServiceCallback callback) {
        // May stay null; rebindTask, the death recipient and the registration failure path each
        // check it before use.
        this.callback = callback;
    }

    @Override
    public void updateChunk(int id, int chunkIndex, long downloadedBytes) {
        try {
            if (remoteService != null) {
                remoteService.updateDownloadedBytes(id, chunkIndex, downloadedBytes);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<DownloadInfo> getFailedDownloadInfos(String host) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfosByHost(host);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<b> getChunks(int id) {
        try {
            if (remoteService != null) {
                return remoteService.queryChunks(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void removeAllChunks(int id) {
        try {
            if (remoteService != null) {
                // Forwards the id to the remote deleteInfo call.
                remoteService.deleteInfo(id);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isSyncSuccess() {
        try {
            if (remoteService != null) {
                // Returns the remote isEmpty answer, so while unbound false cannot be told apart
                // from a non-empty cache.
                return remoteService.isEmpty();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public DownloadInfo updateChunkCount(int start, int end) {
        try {
            if (remoteService != null) {
                // Passes start and end unchanged to queryInfoByIndex.
                return remoteService.queryInfoByIndex(start, end);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<DownloadInfo> getAllDownloadInfo() {
        try {
            if (remoteService != null) {
                // Null here means unconnected or failed, not an empty cache, which would come back
                // as the remote's list.
                return remoteService.queryAllInfos();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void clearData() {
        try {
            if (remoteService != null) {
                remoteService.clearAll();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean ensureDownloadCacheSyncSuccess() {
        try {
            if (remoteService != null) {
                // Reports the remote isDatabaseReady answer; false while unbound, including before
                // the first connection.
                return remoteService.isDatabaseReady();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean updateDownloadInfo(DownloadInfo info) {
        try {
            if (remoteService != null) {
                // Returns the remote insertInfo result; false also covers an absent proxy.
                return remoteService.insertInfo(info);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public DownloadInfo onDownloadCompleted(int id, long curTime) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfoByIdAndTime(id, curTime);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DownloadInfo onDownloadError(int id, long size) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfoBySize(id, size);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DownloadInfo onDownloadConnected(int id, long time, String url, String name) {
        try {
            if (remoteService != null) {
                // All four arguments go to queryInfoByKey unchanged.
                return remoteService.queryInfoByKey(id, time, url, name);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public DownloadInfo onDownloadPaused(int id, long size) {
        try {
            if (remoteService != null) {
                return remoteService.queryInfoByIdAndSize(id, size);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setChunks(int downloadId, List<b> chunks) {
        try {
            if (remoteService != null) {
                // Sends the whole list through saveChunkList, a different remote call from the
                // saveChunks used by syncChunks.
                remoteService.saveChunkList(downloadId, chunks);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
