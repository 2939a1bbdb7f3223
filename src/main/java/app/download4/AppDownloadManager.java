/*
 * Entry point that turns download requests into started tasks on an underlying download engine,
 * and answers status, lookup and control calls for them. getInstance hands out one shared manager;
 * init stores the caller's callbacks and, once per process, registers the APK MIME type, the
 * engine context, a sync listener, broadcast receivers and a retry callback. addDownloadTask
 * cleans and defaults the request's name, type, directory and headers, binds per-task settings
 * under an id from the engine, builds a DownloadTask and starts it, either at once or after a
 * notification-permission prompt. Other methods query, pause, resume, cancel or remove tasks
 * through DownloadManagerProxy, and the default failure handler reads statusCallback at the moment
 * a failure is reported.
 */
package app.download4;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.ss.android.socialbase.appdownloader.DownloadReceiver;
import com.ss.android.socialbase.appdownloader.RetryJobSchedulerService;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.c;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.download.engine.RetryScheduler;
import app.download.task.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;
import app.download2.DownloadSyncCallback;
import app.download2.DownloadTaskBuilder;
import app.download2.EventCallback;
import app.settings.DownloadSettings;
import download.util.DownloadUtils;

import app.download.log.DownloadLogger;
import app.download.device.DeviceInfo;
import setupBrightnessWindow.ChunkHandler;
import setupBrightnessWindow.DownloadConfigListener;
import app.download.listener.EngineHandler;
import setupBrightnessWindow.ErrorHandler;
import setupBrightnessWindow.FailureHandler;
import app.download.listener.NetworkHandler;
import showFloatMessage.DownloadNotifier;
import app.notification.NotificationBinder;
import app.notification.NotificationController;
import app.notification.NotificationManager;

import org.json.JSONObject;

/**
 * 应用下载管理器
 */
public class AppDownloadManager {
    /**
     * Returned by getTag and used as the tag for every log line written here.
     */
    public static final String TAG = "OooO0o";
    /**
     * The callbacks below are set through init or their setters and read back through getters;
     * init replaces a callback only when the new one is non-null.
     */
    public DialogProvider notificationCallback;
    public DownloadCallback downloadCallback;
    public DownloadListListener progressCallback;
    /**
     * Read by the default failure handler built in addDownloadTask each time a failure arrives, so
     * a callback set after a task was added still receives that task's failures.
     */
    public DownloadErrorListener statusCallback;
    public UriResolver errorCallback;
    public DownloadConfirmListener permissionCallback;
    public NotificationFactory listener;

    public NetworkHandler networkHandler;
    public EngineHandler engineHandler;
    /**
     * Changed only by setFileName, which ignores empty values, so once set it can never be cleared
     * back to null or empty.
     */
    public String fileName;
    public String appName;

    public boolean pending = false;

    /**
     * Volatile so that the unlocked first check in getInstance never sees a half-built instance
     * from another thread.
     */
    public static volatile AppDownloadManager INSTANCE;


    /**
     * Static, so initialization happens once per process no matter how many instances exist;
     * initialize writes it through this.
     */
    public static boolean initialized;
    /**
     * Set only after all three registerReceiver calls return; if one throws it stays false.
     */
    public static boolean receiverRegistered;
    public DownloadReceiver receiver;


    /**
     * Double-checked locking: the lock is taken only while INSTANCE is still null, and the second
     * check keeps two racing threads from building two managers.
     */
    public static AppDownloadManager getInstance() {
        if (INSTANCE == null) {
            synchronized (AppDownloadManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AppDownloadManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 获取日志标签
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * 初始化下载器
     */
    private void initialize(Context context) {
        // A null context leaves the manager uninitialized so a later call can still succeed.
        // initContext runs before registerReceivers because that method registers through
        // DownloadComponentManager.getAppContext().
        if (context != null && !initialized) {
            DeviceInfo.addMimeType("application/vnd.android.package-archive");
            DownloadComponentManager.initContext(context);
            DownloadComponentManager.setSyncListener(new SyncListener());
            registerReceivers();
            registerRetryScheduler();
            // Set even when receiver registration failed, so registerReceivers and
            // registerRetryScheduler are not attempted again through initialize.
            this.initialized = true;
        }
    }


    /**
     * 注册广播接收器
     */
    private void registerReceivers() {
        if (receiverRegistered) {
            return;
        }

        // The receiver object is created once and the same instance is registered with all three
        // filters.
        if (receiver == null) {
            receiver = new DownloadReceiver();
        }

        // Failures are printed and swallowed; initialization carries on without receivers.
        try {
            IntentFilter networkFilter = new IntentFilter();

            networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            networkFilter.addAction("android.intent.action.BOOT_COMPLETED");
            networkFilter.addAction("android.ss.intent.action.DOWNLOAD_COMPLETE");

            IntentFilter packageFilter = new IntentFilter();
            packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
            packageFilter.addAction("android.intent.action.PACKAGE_REPLACED");
            // Package broadcasts carry a package: data URI and media-mounted broadcasts a file:
            // URI; a filter with no data scheme matches only intents without data, so these
            // schemes are needed for the filters to match.
            packageFilter.addDataScheme("package");
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            mediaFilter.addDataScheme("file");

            DownloadComponentManager.getAppContext().registerReceiver(receiver, networkFilter);
            DownloadComponentManager.getAppContext().registerReceiver(receiver, packageFilter);
            DownloadComponentManager.getAppContext().registerReceiver(receiver, mediaFilter);
            receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册重试调度器
     */
    private void registerRetryScheduler() {
        // The retry callback is installed only on API 21 and above; below that this method sets
        // nothing. The callback passes its four arguments unchanged to
        // RetryJobSchedulerService.OooO00o.
        if (Build.VERSION.SDK_INT >= 21) {
            RetryScheduler.setRetryCallback(new RetryScheduler.RetryCallback() {
                @Override
                public void onRetry(DownloadInfo info, long delay, boolean shouldRetry, int maxRetries) {
                    RetryJobSchedulerService.OooO00o(info, delay, shouldRetry, maxRetries);
                }
            });
        }
    }

    /**
     * 添加下载任务
     */
    public int addDownloadTask(DownloadRequest request) {
        // Returns the new task's id, or 0 for a null request or context, an empty URL, an empty
        // target directory or file name, or any exception. Callers can't tell these failure cases
        // apart.
        if (request == null || request.getAppContext() == null) {
            return 0;
        }

        try {
            // Header copies are taken before any other step, so the task never sees the caller's
            // list.
            List<c> headers = sanitizeHeaders(request.getHeaders());

            String downloadUrl = request.getUrl();
            if (TextUtils.isEmpty(downloadUrl)) {
                return 0;
            }

            int speedLimit = request.getSpeedLimit();
            // willCache is true only when no speed limit is given. It affects the generated file
            // name and, after the start, the extra flag applyTaskSettings sets on the
            // DownloadInfo.
            boolean willCache = speedLimit == 0;

            String finalFileName = request.getFileName();
            String contentDisposition = request.getContentType();

            if (TextUtils.isEmpty(finalFileName)) {
                finalFileName = DialogUtils.generateFileName(downloadUrl, contentDisposition,
                        request.getMimeType(), willCache);
            }

            // Keeps the last 255 characters so the extension survives: a 300-character name
            // becomes substring(45), still ending in ".apk".
            if (finalFileName.length() > 255) {
                finalFileName = finalFileName.substring(finalFileName.length() - 255);
            }

            // With no content type the file name stands in. This value goes to the
            // NotificationBinder, to setFileExtension and into the log lines.
            if (TextUtils.isEmpty(contentDisposition)) {
                contentDisposition = finalFileName;
            }

            String requestRef = request.getMimeType();
            // Example: "game.apk" given with a MIME type that isApkMime rejects is sent with
            // "application/vnd.android.package-archive" instead.
            if (finalFileName.endsWith(".apk") && !DialogUtils.isApkMime(request.getMimeType())) {
                requestRef = "application/vnd.android.package-archive";
            }

            String targetDir = request.getSavePath();
            if (TextUtils.isEmpty(request.getSavePath())) {
                targetDir = DialogUtils.getDefaultDownloadDir();
            }

            // If both the request and the default give no directory, or the name is empty, the
            // method skips to the final return 0.
            if (!TextUtils.isEmpty(targetDir) && !TextUtils.isEmpty(finalFileName)) {
                // The id comes from the URL and directory together; it keys both the settings
                // bound below and the stored DownloadInfo looked up by id.
                int downloadId = DownloadComponentManager.resolveConnectionSwitch(downloadUrl, targetDir);
                DownloadSettings downloadSettings = DownloadSettings.getByJson(request.getExtras());
                boolean modifyForce = downloadSettings.getBoolean("resume_task_override_settings");
                // When this setting is on and a stored task exists for the id, the request's
                // extras are replaced by the JSON saved with that task. A parse error keeps the
                // request's own extras.
                if (modifyForce) {
                    DownloadInfo downloadInfo = DownloadManagerProxy.getInstance(DownloadComponentManager.getAppContext())
                            .getDownloadInfo(downloadId);
                    if (downloadInfo != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(downloadInfo.o000oOoO());
                            request.setExtras(jsonObject);
                        } catch (Throwable e) {
                        }
                    }
                }
                // Bound after the optional override so that every DownloadSettings.get(downloadId)
                // below reads the final extras.
                DownloadSettings.bind(downloadId, request.getExtras());
                boolean isForceRedownload = request.isForceRedownload();


                // When modify_force is 1 (also the default if unset), a file already on disk with
                // no stored record for this id makes the download start over instead of treating
                // that file as this task's output.
                if (DownloadSettings.get(downloadId).getInt("modify_force", 1) == 1 && !isForceRedownload && DownloadUtils.isFileExist(targetDir, finalFileName)) {
                    DownloadInfo downloadInfo = DownloadManagerProxy.getInstance(request.getAppContext()).getDownloadInfo(downloadId);
                    if (downloadInfo == null) {
                        isForceRedownload = true;
                    }
                }

                DownloadConfigListener downloadListener = request.getDownloadListener();
                // The NotificationBinder default applies only to notified or forced downloads; a
                // request cache config takes precedence over building one from the id, names and
                // directory.
                if (downloadListener == null && (request.isEnabled() || request.isForceDownload())) {
                    if (request.getCacheConfig() != null) {
                        downloadListener = new NotificationBinder(request.getCacheConfig());
                    } else {
                        downloadListener = new NotificationBinder(request.getAppContext(), downloadId,
                                contentDisposition, targetDir, finalFileName, request.getPackageName());
                    }
                }

                FailureHandler retryHandler = request.getProgressListener();
                // With no handler from the request, failures go to statusCallback if one is set,
                // otherwise they are dropped.
                if (retryHandler == null) {
                    retryHandler = new FailureHandler() {
                        @Override
                        public void handleFailure(DownloadInfo info, BaseException e, int retryCount) {
                            if (statusCallbackOf(AppDownloadManager.this) != null) {
                                statusCallbackOf(AppDownloadManager.this).onDownloadError(info, e, retryCount);
                            }
                        }
                    };
                }

                // Listeners registered with DownloadComponentManager are appended to the request,
                // so they reach the task through addAllListeners below.
                List<ChunkHandler> notificationListeners = DownloadComponentManager.getDownloadTaskListeners();
                if (!notificationListeners.isEmpty()) {
                    for (ChunkHandler listener : notificationListeners) {
                        request.addListener(listener);
                    }
                }

                // The package name is parsed as a JSON object and the two auto-install flags are
                // added to it. If it is not valid JSON the parse throws, the flags are left out,
                // and the raw string is passed on as is. Example: "{}" becomes
                // {"auto_install_with_notification":true,"auto_install_without_notification":false}.
                String extraData = request.getPackageName();
                try {
                    JSONObject jsonObject;
                    if (!TextUtils.isEmpty(extraData)) {
                        jsonObject = new JSONObject(extraData);
                    } else {
                        jsonObject = new JSONObject();
                    }

                    jsonObject.put("auto_install_with_notification", request.isUseCache());
                    jsonObject.put("auto_install_without_notification", request.isForceDownload());
                    extraData = jsonObject.toString();
                } catch (Throwable e) {
                }

                // Same condition that chose the default NotificationBinder; it also sets
                // auto-resume and decides whether a permission prompt may come first.
                boolean backgroundDownload = request.isEnabled() || request.isForceDownload();

                // A progress notification appears only when the bound settings give
                // enable_notification_ui a value of 1 or more.
                if (backgroundDownload && DownloadSettings.get(downloadId).getIntOr("enable_notification_ui") >= 1) {
                    NotificationManager.getInstance().showProgress(downloadId, request.getTag());
                }

                // Each local value goes to the builder method named on its line: finalFileName to
                // setAcceptEncoding, contentDisposition to setFileExtension, targetDir to
                // setUserAgent, extraData to setMimeType, requestRef to setReferer and
                // isForceRedownload to setAllowSegment.
                DownloadTask downloadTask = DownloadTaskBuilder.newTaskBuilder(request.getAppContext())
                        .setDownloadPath(downloadUrl)
                        .setBackupUrls(request.getBackupUrls())
                        .setAcceptEncoding(finalFileName)
                        .setFileExtension(contentDisposition)
                        .setUserAgent(targetDir)
                        .setAllowDelete(request.isIgnoreSize())
                        .setHeaders(headers)
                        .setRetryPolicy(retryHandler)
                        .setMaxConnections(request.getMaxConnections())
                        .setChunkCount(request.getConnectionCount())
                        .setAutoResume(backgroundDownload)
                        .setMimeType(extraData)
                        .setReferer(requestRef)
                        .setPriority(request.getBufferSize())
                        .setTimeoutRetry(request.getMaxRetries())
                        .addNotificationListener(request.getEventListener())
                        .addMainListener(downloadListener)
                        .setErrorHandler(wrapCallback(request.getFileCallback()))
                        .setAllowSegment(isForceRedownload)
                        .setForceRedownload(request.isResumable())
                        .setAllowSafeName(request.isSilent())
                        .setChunkCounter(request.getReporter())
                        .setStatusListener(request.getNotificationConfig())
                        .setAllowWakeLock(request.isForceInstall())
                        .setOutputPath(request.getDownloadDir())
                        .setCookie(request.getUserAgent())
                        .setMinProgressStep(request.getDelayMillis())
                        .setAllowHttp2(request.isAllowHttp2())
                        .setDownloadName(request.getDownloadName())
                        .setAllowDecompress(request.isSupportRange())
                        .setAllowRetry(request.isAllowRetry())
                        .setWifiOnly(request.isWifiOnly())
                        .setAllowCache(request.isEnabledFlag())
                        .setEnqueueType(request.getEnqueueType())
                        .setThreadPoolProvider(request.getTaskListener())
                        .setEventListener(request.getFileNameRaw())
                        .setCheckSpace(request.isForceDownloadFlag())
                        .setFileNamer(request.getErrorListener())
                        .setSpeedLimiter(request.getDownloadInterceptor())
                        .setSupportRange(request.isNotifyOnInstall())
                        .setNetworkFactory(request.getVerifier())
                        .setExtraJson(request.getExtras())
                        .setTaskTag(request.getTag())
                        .setAllowOverwrite(request.isDownloadDirFlag())
                        .setContentType(request.getDownloadDirValue())
                        .setRangeArray(request.getRangeArray())
                        .setRetryCount(request.getPriority())
                        .setEnabledFlag(request.isOverwrite())
                        .setTotalBytes(request.getTotalBytes())
                        .setAllowMultiThread(request.isCheckNetwork());

                // This includes the global listeners appended earlier in this method.
                if (downloadTask != null && !request.getListeners().isEmpty()) {
                    downloadTask.addAllListeners(request.getListeners());
                }

                if (downloadTask != null) {
                    // The prompt is used only for a background download whose request asks for it,
                    // with a live activity and no prompt already showing. In that case the start
                    // waits for the prompt's result, while the id is returned at once.
                    if (backgroundDownload && request.isPermissionPrompt() && request.getActivity() != null && !request.getActivity().isFinishing() && !NotificationController.isShowing()) {
                        // Copies captured by the anonymous Lifecycle, which may run after this
                        // method has returned.
                        final String filenPermission = contentDisposition;
                        final boolean startWillCache = willCache;
                        // 无论通知权限授予与否，都会开始下载
                        NotificationController.register(request.getActivity(), new Lifecycle() {
                            @Override
                            public void onResume() {
                                DownloadLogger.logInfo(AppDownloadManager.getTag(),
                                        "notification permission granted, start download :" + filenPermission);
                                applyTaskSettingsTo(AppDownloadManager.this, downloadTask, speedLimit, startWillCache);
                            }

                            @Override
                            public void onPause() {
                                DownloadLogger.logInfo(AppDownloadManager.getTag(),
                                        "notification permission denied, start download :" + filenPermission);
                                applyTaskSettingsTo(AppDownloadManager.this, downloadTask, speedLimit, startWillCache);
                            }
                        });
                    } else {
                        DownloadLogger.logInfo(TAG,
                                "notification permission need not request, start download :" + contentDisposition);
                        // Starts the task right away on the calling thread, then applies the speed
                        // limit and, when willCache is set, the extra flag.
                        applyTaskSettings(downloadTask, speedLimit, willCache);
                        downloadTask.getDownloadInfo();
                    }
                }

                // The id is returned even if the builder produced no task, so a non-zero result
                // does not by itself mean a download started.
                return downloadId;
            }
        } catch (Throwable e) {
            // Any exception is reported to the request's task listener as a BaseException with
            // code 1003, then logged, and the method returns 0.
            DownloadNotifier.notifyFailed(request.getTaskListener(), null,
                    new BaseException(1003,
                            DownloadUtils.formatError(e, "addDownloadTask")),
                    0);
            DownloadLogger.logError(TAG, String.format("add download task error:%s", e));
        }
        return 0;
    }


    /**
     * 清理请求头
     */
    private List<c> sanitizeHeaders(List<c> originalHeaders) {
        // Returns a new list holding copies of the usable entries. Null entries and entries whose
        // OooO00o() or OooO0O0() is empty are dropped.
        List<c> cleanHeaders = new ArrayList<>();
        boolean hasUserAgent = false;

        if (originalHeaders != null && originalHeaders.size() > 0) {
            for (c header : originalHeaders) {
                if (header == null ||
                        TextUtils.isEmpty(header.OooO00o()) ||
                        TextUtils.isEmpty(header.OooO0O0())) {
                    continue;
                }

                // Matching is exact and case-sensitive, so an entry named "user-agent" is kept,
                // yet the default User-Agent is still added.
                if (header.OooO00o().equals("User-Agent")) {
                    hasUserAgent = true;
                }

                cleanHeaders.add(new c(header.OooO00o(), header.OooO0O0()));
            }
        }

        if (!hasUserAgent) {
            cleanHeaders.add(new c("User-Agent", DownloadConstants.UserAgent.DEFAULT));
        }

        return cleanHeaders;
    }

    /**
     * 获取通知回调
     */
    public DialogProvider getNotificationCallback() {
        return notificationCallback;
    }

    /**
     * 获取下载回调
     */
    public DownloadCallback getDownloadCallback() {
        return downloadCallback;
    }

    /**
     * 获取状态回调
     */
    public DownloadErrorListener getStatusCallback() {
        return statusCallback;
    }

    /**
     * 获取错误回调
     */
    public UriResolver getErrorCallback() {
        return errorCallback;
    }

    /**
     * 获取权限回调
     */
    public DownloadConfirmListener getPermissionCallback() {
        return permissionCallback;
    }

    /**
     * 获取进度回调
     */
    public DownloadListListener getProgressCallback() {
        return progressCallback;
    }

    /**
     * 获取应用下载信息
     */
    public DownloadInfo getAppDownloadInfo(Context context, String url) {
        // Returns null for an empty URL, a null context or any exception. Otherwise it checks, in
        // order, the engine's default directory, app-specific external Downloads, public Downloads
        // and internal files, and returns the first match.
        if (TextUtils.isEmpty(url) || context == null) {
            return null;
        }

        try {
            DownloadInfo downloadInfo;

            downloadInfo = findDownloadInfo(context, url,
                    getDownloadDir());
            if (downloadInfo == null) {
                downloadInfo = findDownloadInfo(context, url,
                        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
            }

            if (downloadInfo == null) {
                downloadInfo = findDownloadInfo(context, url,
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            }

            if (downloadInfo == null) {
                downloadInfo = findDownloadInfo(context, url,
                        context.getFilesDir());
            }

            // Searching by URL alone is a last resort, used only when this global setting is on
            // and all four directory lookups found nothing.
            boolean useListLookup = DownloadSettings.getEmpty()
                    .getBoolean("get_download_info_by_list");

            if (downloadInfo == null && useListLookup) {
                downloadInfo = findActiveDownload(context, url);
            }

            return downloadInfo;
        } catch (Throwable e) {
            DownloadLogger.logInfo(TAG,
                    String.format("getAppDownloadInfo error:%s", e.getMessage()));
            return null;
        }
    }


    /**
     * 查询下载信息
     */
    private DownloadInfo findDownloadInfo(Context context, String url, File dir) {
        // Android's getExternalFilesDir can return null when external storage is unavailable; a
        // null directory is skipped instead of being queried.
        if (context == null || TextUtils.isEmpty(url) || dir == null) {
            return null;
        }

        DownloadManagerProxy downloader = DownloadManagerProxy.getInstance(context);
        return downloader.queryDownloadInfo(url, dir.getAbsolutePath());
    }

    /**
     * 按 URL 查找下载任务
     */
    private DownloadInfo findActiveDownload(Context context, String url) {
        // Returns the first non-null entry for the URL whose o000oo0o() is true, or null if the
        // query returns no list or no entry qualifies.
        DownloadManagerProxy downloader = DownloadManagerProxy.getInstance(context);
        List<DownloadInfo> downloads = downloader.queryByUrl(url);

        if (downloads == null) {
            return null;
        }

        for (DownloadInfo info : downloads) {
            if (info != null && info.o000oo0o()) {
                return info;
            }
        }

        return null;
    }

    /**
     * 检查是否启用自动安装
     */
    public static boolean isAutoInstallEnabled(Context context, int downloadId) {
        // True only when getAutoInstallStatus returns exactly 1.
        return DialogUtils.getAutoInstallStatus(context, downloadId, true) == 1;
    }

    /**
     * 处理下载操作
     */
    public void handleDownloadAction(Context context, int downloadId, int action) {
        // The action is the clicked download's status: -4 cancels, -3 installs the finished file
        // (the status read is discarded), a paused (-2) or failed (-1) download resumes, and a
        // running one (1 to 5, 7, 8) pauses. 6 and any unlisted code do nothing. Exceptions are
        // printed, not rethrown.
        switch (action) {
            case -4:
                try {
                    DownloadManagerProxy.getInstance(context).cancelDownload(downloadId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case -3:
                try {
                    DialogUtils.getAutoInstallStatus(context, downloadId, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case -1:
            case -2:
                try {
                    DownloadManagerProxy.getInstance(context).resumeDownload(downloadId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 7:

            case 8:


                try {
                    DownloadManagerProxy.getInstance(context).pauseDownload(downloadId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 获取 APK 下载任务列表
     */
    public List<DownloadInfo> listApkDownloads(Context context) {
        DownloadManagerProxy downloader = DownloadManagerProxy.getInstance(context);
        return downloader.queryByMime("application/vnd.android.package-archive");
    }

    /**
     * 标准化 MIME 类型
     */
    public String resolveMimeType(String url, String mimeType) {
        if (!TextUtils.isEmpty(url) && url.endsWith(".apk") && !DialogUtils.isApkMime(mimeType)) {
            return "application/vnd.android.package-archive";
        }
        return mimeType;
    }

    /**
     * 初始化全局下载器
     */
    @Deprecated
    public void init(Context context, String appName, DialogProvider notificationCallback,
                     DownloadCallback downloadCallback, DownloadErrorListener statusCallback) {

        // Only non-null arguments overwrite stored callbacks, so a second init with nulls keeps
        // the earlier ones. The appName argument is not stored.
        if (notificationCallback != null) {
            this.notificationCallback = notificationCallback;
        }
        if (downloadCallback != null) {
            this.downloadCallback = downloadCallback;
        }
        if (statusCallback != null) {
            this.statusCallback = statusCallback;
        }
        // Runs the one-time setup; on later calls only the callbacks above change.
        initialize(context);
    }

    /**
     * 设置进度回调
     */
    public void setProgressCallback(DownloadListListener progressCallback) {
        this.progressCallback = progressCallback;
    }

    /**
     * 设置权限回调
     */
    public void setPermissionCallback(DownloadConfirmListener permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    /**
     * 设置网络处理器
     */
    public void setNetworkHandler(NetworkHandler networkHandler) {
        this.networkHandler = networkHandler;
    }

    /**
     * 设置内核处理器
     */
    public void setEngineHandler(EngineHandler engineHandler) {
        this.engineHandler = engineHandler;
    }

    /**
     * 注册任务监听器
     */
    public void registerTaskListener(EventCallback listener) {
        // Goes through DownloadComponentManager.getAppContext() rather than a caller context, as
        // do removeDownloadTask, getDownloadDir and getDownloaderConfig.
        DownloadManagerProxy downloader = DownloadManagerProxy
                .getInstance(DownloadComponentManager.getAppContext());
        downloader.registerListener(listener);
    }

    /**
     * 设置文件名
     */
    public void setFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        this.fileName = fileName;
    }

    /**
     * 删除下载任务
     */
    public void removeDownloadTask(String url) {
        DownloadManagerProxy downloader = DownloadManagerProxy
                .getInstance(DownloadComponentManager.getAppContext());
        downloader.removeTask(url);
    }

    /**
     * 获取应用名称
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 获取文件名
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * 获取监听器
     */
    public NotificationFactory getListener() {
        return listener;
    }

    /**
     * 获取默认下载目录
     */
    public File getDownloadDir() {
        // This directory is the first place getAppDownloadInfo searches.
        DownloadManagerProxy downloader = DownloadManagerProxy
                .getInstance(DownloadComponentManager.getAppContext());
        return downloader.getDefaultDir();
    }

    /**
     * 获取待处理的 APK 下载任务
     */
    public List<DownloadInfo> listPendingApkDownloads(Context context) {
        DownloadManagerProxy downloader = DownloadManagerProxy.getInstance(context);
        // Like listApkDownloads, but through the proxy's pending query for the same APK MIME type.
        return downloader.queryPendingByMime("application/vnd.android.package-archive");
    }

    /**
     * 检查包名下载标记
     */
    public boolean isPackageFlagEnabled() {
        // A missing key defaults to 1, so the flag reads as enabled unless the global settings set
        // another value.
        return DownloadSettings.getGlobalSettings()
                .optInt("package_flag_config", 1) == 1;
    }

    /**
     * 获取任务监听器
     */
    public EventCallback getDownloaderConfig() {
        DownloadManagerProxy downloader = DownloadManagerProxy
                .getInstance(DownloadComponentManager.getAppContext());
        return downloader.getEventCallback();
    }

    /**
     * 获取网络处理器
     */
    public NetworkHandler getNetworkHandler() {
        return networkHandler;
    }

    /**
     * 获取内核处理器
     */
    public EngineHandler getEngineHandler() {
        return engineHandler;
    }

    /**
     * Static accessor used by the anonymous failure handler in addDownloadTask to read
     * statusCallback when a failure is reported.
     */
    public static DownloadErrorListener statusCallbackOf(AppDownloadManager self) {
        return self.statusCallback;
    }

    /**
     * A null callback gives a null handler, so the builder receives no error handler at all.
     */
    private ErrorHandler wrapCallback(
            final FileDownloadCallback callback) {
        if (callback == null) {
            return null;
        }

        return new ErrorHandler() {
            @Override
            public void handleError(int result, DownloadInfo info, String param1, String param2) {
                // Result codes choose the callback: 10 start, 8 file ready, 1, 3, 5, 6 and 7 chunk
                // done, 9 a prompt shown with the engine's app context. Any other code, such as 2
                // or 4, is ignored.
                switch (result) {
                    case 10:
                        callback.onDownloadStart(info);
                        break;

                    case 8:
                        callback.onFileReady(result, info.o00000OO(), param1, param2);
                        break;

                    case 7:
                    case 6:
                    case 5:
                    case 3:
                    case 1:
                        callback.onChunkDone(result, param1, info.o0000OO0(), info.OoooOOo());
                        break;

                    case 9:
                        callback.showPrompt(DownloadComponentManager.getAppContext(), param1);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public boolean isHandled(boolean isBackground) {
                // Returns whatever the callback's setBackgroundMode reports for the given flag.
                return callback.setBackgroundMode(isBackground);
            }

            @Override
            public String getErrorMessage() {
                // The message reported for an error is the callback's target path.
                return callback.getTargetPath();
            }
        };
    }

    /**
     * Static bridge so the anonymous Lifecycle in addDownloadTask can reach this private method.
     */
    public static void applyTaskSettingsTo(AppDownloadManager self, DownloadTask task, int speedLimit, boolean willCache) {
        self.applyTaskSettings(task, speedLimit, willCache);
    }

    /**
     * A null task is ignored. The DownloadInfo is read only after startDownload, and settings are
     * skipped when it is null.
     */
    private void applyTaskSettings(DownloadTask task, int speedLimit, boolean willCache) {
        if (task == null) {
            return;
        }

        task.startDownload();

        DownloadInfo info = task.getDownloadInfo();
        if (info != null) {
            // Example: speedLimit 0 makes willCache true, so both o00O00Oo(0) and o00OOOO(true)
            // run; speedLimit 500 runs only o00O00Oo(500).
            info.o00O00Oo(speedLimit);

            if (willCache) {
                info.o00OOOO(willCache);
            }
        }
    }

    /**
     * Registered by initialize as the component's sync listener; every call is ignored.
     */
    private static final class SyncListener implements DownloadSyncCallback {
        @Override
        public void call(int code, String extra) {
            // no-op
        }
    }

}
