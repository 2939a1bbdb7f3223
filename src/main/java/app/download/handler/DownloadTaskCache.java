/*
 * Tracks download controllers by model key and fans download events out to registered listeners on
 * the main thread. startDownload reuses the controller already active for a key, else takes the
 * oldest idle one, else creates a new DownloadController; releaseTask moves a controller to the
 * idle pool when it reports it is unbound. The idle pool is swept at most once per cleanup
 * interval. Each notify method posts to a main-looper Handler and calls one callback on every
 * listener, whether held directly or through a SoftReference.
 */
package app.download.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.callback.BooleanCallback;
import app.callback.DownloadLauncher;

import app.download.DownloadEventListener;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadStatusCallback;
import app.ad.DownloadListener;

import app.download.ui.ChapDownloadRequest;
import app.download.ui.DownloadController;

import app.settings.DownloadSettings;

public class DownloadTaskCache {

    private volatile static DownloadTaskCache instance;
    /**
     * Controllers kept for reuse; releaseTask appends and reuse takes index 0, so the oldest
     * released controller is reused first.
     */
    private final List<ChapDownloadRequest> idleTasks = new CopyOnWriteArrayList<>();
    /**
     * Bound controllers keyed by AdModel.getKey(); a key maps to at most one controller.
     */
    private final Map<String, ChapDownloadRequest> activeTasks = new ConcurrentHashMap<>();
    /**
     * Holds DownloadEventListener objects or SoftReferences to them, depending on the setting read
     * in addListener; typed as Object so both fit.
     */
    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 5 * 60 * 1000 = 300000 ms between sweeps of the idle pool.
     */
    private final static long CLEANUP_INTERVAL = 5 * 60 * 1000;
    /**
     * Also 300000 ms; compared in removeExpiredTasks with now minus each task's getModelId().
     */
    private final static long IDLE_TIMEOUT = 5 * 60 * 1000;
    /**
     * Starts at 0, so the first throttle check after startup passes.
     */
    private long lastCleanupTime;

    public static DownloadTaskCache getInstance() {
        if (instance == null) {
            synchronized (DownloadTaskCache.class) {
                if (instance == null) {
                    instance = new DownloadTaskCache();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so two callers cannot take the same idle controller; if the pool emptied after
     * the caller's check, it falls back to createTask. A reused controller is rebound to the new
     * context, listener and model, started, then filed under the model key.
     */
    private synchronized void reuseOrCreateTask(Context context, int itemId, DownloadStatusCallback downloadCallback, AdModel downloadModel) {
        if (idleTasks.size() > 0) {
            ChapDownloadRequest controller = idleTasks.remove(0);
            controller.bindContext(context).setItemListener(itemId, downloadCallback).setDownloadModelAlias(downloadModel).startLoad();
            activeTasks.put(downloadModel.getKey(), controller);
        } else {
            createTask(context, itemId, downloadCallback, downloadModel);
        }
    }

    /**
     * A null model registers nothing; otherwise a fresh DownloadController goes through the same
     * bind-and-start chain as a reused one.
     */
    private void createTask(Context context, int itemId, DownloadStatusCallback downloadCallback, AdModel downloadModel) {
        if (downloadModel == null) {
            return;
        }
        ChapDownloadRequest controller = new DownloadController();
        controller.bindContext(context).setItemListener(itemId, downloadCallback).setDownloadModelAlias(downloadModel).startLoad();
        activeTasks.put(downloadModel.getKey(), controller);
    }

    /**
     * Throttle example: after a sweep at T, a release at T+120000 ms returns here since 120000 <
     * 300000, while one at T+300000 runs the sweep.
     */
    private void cleanupIdleTasks() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastCleanupTime < CLEANUP_INTERVAL) {
            return;
        }
        lastCleanupTime = currentTime;

        if (!idleTasks.isEmpty()) {
            removeExpiredTasks();
        }
    }

    private void removeExpiredTasks() {
        final long now = System.currentTimeMillis();
        List<ChapDownloadRequest> toRemove = new ArrayList<>();
        for (ChapDownloadRequest task : idleTasks) {
            // Only tasks reporting no binding are dropped, and each gets onUnbindCleanup before it
            // leaves the pool.
            if (!task.isBound() && now - task.getModelId() > IDLE_TIMEOUT) {
                task.onUnbindCleanup();
                toRemove.add(task);
            }
        }
        // Removed with one removeAll after the loop, so the copy-on-write array is rebuilt once
        // instead of once per task.
        if (!toRemove.isEmpty()) {
            idleTasks.removeAll(toRemove);
        }
    }

    public void notifyStarted(DownloadInfo downloadInfo, String eventTag) {
        final DownloadInfo dif = downloadInfo;
        final CopyOnWriteArrayList<Object> list = listeners;
        final String tag = eventTag;
        // Delivery happens later on the main looper; the list is iterated when the Runnable runs,
        // so listeners added before then are included.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object l : list) {
                    if (l instanceof DownloadEventListener) {
                        ((DownloadEventListener) l).onTaskMessage(dif, tag);
                    } else if (l instanceof SoftReference) {
                        // A cleared SoftReference gives null and is skipped; its entry stays in
                        // the list.
                        DownloadEventListener listener = (DownloadEventListener) ((SoftReference<?>) l).get();
                        if (listener != null) {
                            listener.onTaskMessage(dif, tag);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null for an empty key, an empty map, or a controller that is not a
     * DownloadController.
     */
    public DownloadController getActiveTask(String key) {
        if (activeTasks == null || activeTasks.size() == 0 || TextUtils.isEmpty(key)) {
            return null;
        }
        ChapDownloadRequest controller = activeTasks.get(key);
        if (controller instanceof DownloadController) {
            return (DownloadController) controller;
        }
        return null;
    }

    /**
     * Order: an active controller for the key is rebound and restarted; otherwise an idle one is
     * reused; a new one is created only when the pool is empty.
     */
    public void startDownload(final Context context, final int adModelId, final DownloadStatusCallback downloadCallback, final AdModel downloadModel) {
        if (downloadModel == null || TextUtils.isEmpty(downloadModel.getKey())) {
            return;
        }
        // Reusing the active controller keeps one controller per key even when the same model is
        // started repeatedly.
        ChapDownloadRequest controller = activeTasks.get(downloadModel.getKey());
        if (controller != null) {
            controller.bindContext(context).setItemListener(adModelId, downloadCallback).setDownloadModelAlias(downloadModel).startLoad();
            return;
        }
        if (!idleTasks.isEmpty()) {
            reuseOrCreateTask(context, adModelId, downloadCallback, downloadModel);
        } else {
            createTask(context, adModelId, downloadCallback, downloadModel);
        }
    }

    /**
     * Posting to the main looper makes the listener callbacks run on the main thread whichever
     * thread reports the start.
     */
    public void notifyStart(final AdModel downloadModel, @Nullable final DownloadListener eventListener, @Nullable final AdSettings adSettings) {
        final CopyOnWriteArrayList<Object> list = getListeners();
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object l : list) {
                    if (l instanceof DownloadEventListener) {
                        ((DownloadEventListener) l).onDownloadStart(downloadModel, eventListener, adSettings);
                    } else if (l instanceof SoftReference) {
                        DownloadEventListener listener = (DownloadEventListener) ((SoftReference<?>) l).get();
                        if (listener != null) {
                            listener.onDownloadStart(downloadModel, eventListener, adSettings);
                        }
                    }
                }
            }
        });
    }

    /**
     * Null listeners are ignored; duplicates are not checked, so adding the same listener twice
     * gives two callbacks per event.
     */
    public void addListener(DownloadEventListener eventListener) {
        if (eventListener != null) {
            // hold listeners through soft references when the setting asks for it
            if (DownloadSettings.getEmpty().getBooleanOr("fix_listener_oom", false)) {
                listeners.add(new SoftReference(eventListener));
            } else {
                listeners.add(eventListener);
            }
        }
    }

    public void notifyPaused(DownloadInfo downloadInfo) {
        final DownloadInfo info = downloadInfo;
        final CopyOnWriteArrayList<Object> list = getListeners();
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object l : list) {
                    if (l instanceof DownloadEventListener) {
                        ((DownloadEventListener) l).onTaskInfo(info);
                    } else if (l instanceof SoftReference) {
                        DownloadEventListener listener = (DownloadEventListener) ((SoftReference<?>) l).get();
                        if (listener != null) {
                            listener.onTaskInfo(info);
                        }
                    }
                }
            }
        });
    }

    public void notifyFailed(DownloadInfo downloadInfo, BaseException e, String eventTag) {
        final DownloadInfo info = downloadInfo;
        final BaseException baseException = e;
        final CopyOnWriteArrayList<Object> list = getListeners();
        final String tag = eventTag;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object l : list) {
                    if (l instanceof DownloadEventListener) {
                        ((DownloadEventListener) l).onTaskError(info, baseException, tag);
                    } else if (l instanceof SoftReference) {
                        DownloadEventListener listener = (DownloadEventListener) ((SoftReference<?>) l).get();
                        if (listener != null) {
                            listener.onTaskError(info, baseException, tag);
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing for an empty or unknown key. The controller leaves activeTasks only when
     * onUnbind(activityId) returns true, and a sweep of the idle pool is tried on every release of
     * a known key.
     */
    public void releaseTask(String key, int activityId) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        final ChapDownloadRequest controller = activeTasks.get(key);
        if (controller != null) {
            if (controller.onUnbind(activityId)) {
                idleTasks.add(controller);
                activeTasks.remove(key);
            }

            cleanupIdleTasks();
        }
    }

    public void resumeTask(String taskKey, long modelId, int itemId, AdSettings adSettings, DownloadListener eventListener) {
        resumeTaskWithListeners(taskKey, modelId, itemId, adSettings, eventListener, null, null);
    }

    /**
     * Only acts on a controller already in activeTasks; an unknown key is ignored rather than
     * creating a task. resumeTask reaches here with null launcher and button listeners.
     */
    public void resumeTaskWithListeners(String taskKey, long modelId, int itemId, AdSettings adSettings, DownloadListener eventListener, DownloadLauncher downloadListener, BooleanCallback buttonListener) {
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        final ChapDownloadRequest controller = activeTasks.get(taskKey);
        if (controller != null) {
            controller.setModelIdAndLoad(modelId).setDownloadConfigAlias(adSettings).setEventListener(eventListener)
                    .setDownloadListener(downloadListener).setButtonListener(buttonListener).handleDownload(itemId);
        }
    }

    private CopyOnWriteArrayList<Object> getListeners() {
        return listeners;
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    /**
     * Passes the flag to the active controller's onDownloadCancel; empty or unknown keys are
     * ignored.
     */
    public void setTaskWifiOnly(String taskKey, boolean OnlyWifi) {
        if (TextUtils.isEmpty(taskKey)) {
            return;
        }
        final ChapDownloadRequest controller = activeTasks.get(taskKey);
        if (controller != null) {
            controller.onDownloadCancel(OnlyWifi);
        }
    }

    /**
     * Same delivery as the other notify methods, calling onTaskFinish with the captured info and
     * tag.
     */
    public void notifySuccess(DownloadInfo info, String eventTag) {
        final DownloadInfo downloadInfo = info;
        final CopyOnWriteArrayList<Object> list = getListeners();
        final String eventTag2 = eventTag;
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object l : list) {
                    if (l instanceof DownloadEventListener) {
                        ((DownloadEventListener) l).onTaskFinish(downloadInfo, eventTag2);
                    } else if (l instanceof SoftReference) {
                        DownloadEventListener listener = (DownloadEventListener) ((SoftReference<?>) l).get();
                        if (listener != null) {
                            listener.onTaskFinish(downloadInfo, eventTag2);
                        }
                    }
                }
            }
        });
    }
}
