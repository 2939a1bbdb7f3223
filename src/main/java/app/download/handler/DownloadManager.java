/*
 * Acts as a process-wide entry point for download work: it wires up the downloader libraries once,
 * then forwards task requests to the shared DownloadTaskCache. Construction runs inside
 * DownloadExecutor, so getInstance can return null until that work finishes. Each task method
 * marked @MainThread wraps its cache call in a Runnable for DownloadExecutor instead of calling
 * the cache on the caller's thread. Configuration goes through the RequestBuilderImpl returned by
 * getDownloadConfig, whose setters write into AppContext.
 */
package app.download.handler;

import android.content.Context;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.builder.RequestBuilder;

import app.callback.BooleanCallback;
import app.callback.DownloadLauncher;

import app.download.DownloadEventListener;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadStatusCallback;
import app.ad.DownloadListener;

import app.ad.dialog.DownloadActionHandler;
import app.ad.dialog.ProgressListener;

import app.download.ui.AppContext;
import app.download.ui.EventParamsFactory;
import app.download.ui.TaskListenerImpl;

import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;

import app.download4.AppDownloadManager;

public class DownloadManager {

    /**
     * Published by the executor task through setInstance; volatile so a thread that reads it
     * outside the lock sees the fully built manager.
     */
    private volatile static DownloadManager instance = null;
    /**
     * Guarded by the class lock and set before the constructor is scheduled, so concurrent callers
     * that still see a null instance do not schedule a second construction.
     */
    private static boolean creationScheduled = false;
    private final ProgressListener eventPoster;

    private final DownloadTaskCache taskCache = DownloadTaskCache.getInstance();
    private final RequestBuilder downloadConfigImpl = new RequestBuilderImpl();
    private DownloadActionHandler downloadConfig;
    /**
     * Set to the construction time and refreshed only by updateLastActiveTime; within this class
     * only getLastActiveTime reads it.
     */
    private long lastActiveTime;

    private DownloadManager(Context context) {
        lastActiveTime = System.currentTimeMillis();
        initDownloader(context);
        this.eventPoster = DanmuRequest.getEventPoster();
    }

    /**
     * Double-checked: the first call schedules construction and returns null, as do later calls
     * until setInstance runs on the executor, so callers must handle a null result and ask again
     * later.
     */
    public static DownloadManager getInstance(final Context context) {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null && !creationScheduled) {
                    creationScheduled = true;
                    DownloadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            setInstance(new DownloadManager(context));
                        }
                    });
                }
            }
        }
        return instance;
    }

    private static DownloadManager setInstance(DownloadManager instance) {
        DownloadManager.instance = instance;
        return instance;
    }

    /**
     * AppContext.initContext has to run first because the later steps read
     * AppContext.getContext().
     */
    private void initDownloader(Context context) {
        AppContext.initContext(context);
        DownloadManagerProxy.getInstance(AppContext.getContext());
        EventParamsFactory.getInstance().init();
        AppDownloadManager.getInstance().init(AppContext.getContext(),
                "misc_config",
                new ConfigFetchCallback(),
                new ConfigSyncCallback(context),
                new ConfigNotifyCallback());

        // One callback object serves as both the AppDownloadManager progress callback and the
        // DownloadManagerProxy download DAO, so both see the same instance.
        final ConfigProgressCallback callback = new ConfigProgressCallback();
        AppDownloadManager.getInstance().setProgressCallback(callback);
        DownloadManagerProxy.getInstance(context).setDownloadDao(callback);

        AppDownloadManager.getInstance().registerTaskListener(new TaskListenerImpl());

        DownloadComponentManager.setEventLogger(new EventLoggerImpl());

        AppDownloadManager.getInstance().setPermissionCallback(PermissionCallbacks.getInstance());
    }

    private DownloadTaskCache getTaskCache() {
        return taskCache;
    }

    /**
     * Returns at once; the cache lookup and resume happen in a Runnable on DownloadExecutor, and a
     * key with no active task is ignored there.
     */
    @MainThread
    public void resumeTaskWithListeners(final String taskKey, final long modelId, final int itemId,
                                        final AdSettings adSettings, final DownloadListener eventListener,
                                        final DownloadLauncher downloadListener, final BooleanCallback buttonListener) {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getTaskCache().resumeTaskWithListeners(taskKey, modelId, itemId,
                        adSettings, eventListener, downloadListener, buttonListener);
            }
        });
    }

    public RequestBuilder getDownloadConfig() {
        return downloadConfigImpl;
    }

    /**
     * A null or empty URL returns null without querying AppDownloadManager.
     */
    public DownloadInfo getDownloadInfo(String downloadUrl) {
        DownloadInfo downloadInfo = null;

        if (!TextUtils.isEmpty(downloadUrl)) {
            downloadInfo = AppDownloadManager.getInstance().getAppDownloadInfo(AppContext.getContext(), downloadUrl);
        }

        return downloadInfo;
    }

    public void addListener(DownloadEventListener eventListener) {
        getTaskCache().addListener(eventListener);
    }

    /**
     * All arguments are captured and passed unchanged to DownloadTaskCache.startDownload on the
     * executor; a null model or a model with an empty key makes that call do nothing.
     */
    @MainThread
    public void startDownload(final Context context, final int itemId, final DownloadStatusCallback downloadCallback, final AdModel downloadModel) {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getTaskCache().startDownload(context, itemId, downloadCallback, downloadModel);
            }
        });
    }

    @MainThread
    public void releaseTask(final String key, final int itemId) {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getTaskCache().releaseTask(key, itemId);
            }
        });
    }

    @MainThread
    public void resumeTask(final String taskKey, final long modelId, final int itemId,
                           final AdSettings adSettings, final DownloadListener eventListener) {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getTaskCache().resumeTask(taskKey, modelId, itemId,
                        adSettings, eventListener);
            }
        });
    }

    @MainThread
    public void setTaskWifiOnly(final String taskKey, final boolean wifiOnly) {
        DownloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getTaskCache().setTaskWifiOnly(taskKey, wifiOnly);
            }
        });
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void updateLastActiveTime() {
        this.lastActiveTime = System.currentTimeMillis();
    }

    /**
     * Returns the poster taken from DanmuRequest at construction; RequestBuilderImpl.build
     * installs a poster from the same source as the engine handler.
     */
    public ProgressListener getEventHandler() {
        return this.eventPoster;
    }

    /**
     * Created by BaseDownloadTask.create() on the first call and the same object returned
     * afterwards.
     */
    public DownloadActionHandler getDownloadService() {
        if (downloadConfig == null) {
            downloadConfig = BaseDownloadTask.create();
        }

        return downloadConfig;
    }

    public void flushTasks() {
        BookShelfRecord.getInstance().flush();
    }

    public String getProcessName() {
        return AppContext.getProcessName();
    }

}
