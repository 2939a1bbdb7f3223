/*
 * Collects the options for one download in a mutable object: the URL and application context from
 * the constructor, where the file goes and what it is called, network and retry flags, connection
 * limits, and the listener and helper objects that other code reads back. Setters store a value
 * and return this, so calls chain, and getters return the stored field. All fields are public, so
 * a direct write skips the setters. No setter checks or copies its input. Several getters and the
 * later fluent methods are aliases that read or write fields under other names, so one option can
 * be reached through more than one member.
 */
package app.download4;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import app.download2.ByteLimiter;
import app.download2.ConnectionCreator;
import app.download2.ProgressProvider;

import com.ss.android.socialbase.downloader.constants.f;
import com.ss.android.socialbase.downloader.model.c;

import download.notify.BaseNotifyTask;

import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.ChunkHandler;
import setupBrightnessWindow.BinaryCheck;
import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.FailureHandler;
import setupBrightnessWindow.JsonSink;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DownloadRequest {

    public String url;
    public String fileName;
    public String savePath;
    public JSONObject extras;
    public Context appContext;
    /**
     * Defaults to the standard Android package archive MIME type; setMimeType and mimeType both
     * overwrite it, and a null is stored as given.
     */
    public String mimeType = "application/vnd.android.package-archive";
    public String packageName;
    public String userAgent;
    /**
     * Stays null until assigned directly, since no setter writes it; getSegmentSizes and
     * getRangeArray both return this same array rather than a copy, so a change made through
     * either is seen by every holder.
     */
    public int[] segmentSizes;

    public int connectionCount;
    /**
     * Starts at 5; setMaxConnections stores any int, including zero or a negative, with no clamp
     * and no comparison against connectionCount.
     */
    public int maxConnections = 5;
    public Activity activity;
    public int priority;

    public String contentType;
    public boolean overwrite;

    public boolean ignoreSize = false;
    public String title;
    public String description;
    public String downloadDir;
    public String tag;
    public boolean autoOpen;
    public boolean ignoreCache;
    /**
     * checkSpace, checkNetwork, allowPartial, supportRange, enabled and useCache start true, and
     * the other boolean flags start false by Java default; useCache has no setter, so it reads
     * true unless the field is written directly.
     */
    public boolean checkSpace = true;
    public boolean checkNetwork = true;
    public boolean allowMobile;
    public boolean allowRoaming;
    public boolean allowPartial = true;
    public boolean supportRange = true;
    public boolean trustAll;
    public boolean isNotifyOnInstall;
    public boolean forceInstall;
    public boolean wifiOnly;
    public boolean enabled = true;
    public boolean forceDownload = false;
    public boolean useCache = true;
    public boolean resumable;
    public boolean silent;
    public long totalBytes;
    /**
     * Starts at f.ENQUEUE_NONE rather than null, so getEnqueueType returns that until
     * setEnqueueType replaces it; the setter does not reject null.
     */
    public f enqueueType = f.ENQUEUE_NONE;
    /**
     * Defaults to 150 with no unit defined here, and setBufferSize accepts any value.
     */
    public int bufferSize = 150;
    public int maxRetries;

    public FileDownloadCallback progressHandler;

    public DownloadConfigListener downloadListener;
    public DownloadConfigListener eventListener;


    public BinaryCheck downloadInterceptor;
    public ConnectionCreator notificationConfig;
    public ChunkFilterStub verifier;
    /**
     * Created empty with the request, so getListeners returns a non-null list unless the field is
     * reassigned; addListener locks this list while it checks and adds.
     */
    public List<ChunkHandler> listeners = new ArrayList<>();
    public DownloadMonitor errorListener;
    /**
     * headers, backupUrls and the listener and helper fields stay null until set, so readers of
     * their getters must handle null.
     */
    public List<c> headers;
    public List<String> backupUrls;
    public ByteLimiter reporter;
    public ProgressProvider progressProvider;
    public FailureHandler progressListener;
    public JsonSink taskListener;
    public BaseNotifyTask cacheConfig;
    public int speedLimit;

    public long delayMillis;

    /**
     * Keeps only the application context, so a short-lived Context passed here is not held; a null
     * context throws NullPointerException at getApplicationContext, while url is stored without
     * any check.
     */
    public DownloadRequest(@NonNull Context context, @NonNull String url) {
        this.appContext = context.getApplicationContext();
        this.url = url;
    }

    public boolean isWifiOnly() {
        return this.wifiOnly;
    }

    public boolean isTrustAll() {
        return this.trustAll;
    }

    public String getDescription() {
        return this.description;
    }

    public boolean isSupportRange() {
        return this.supportRange;
    }

    public boolean isAllowMobile() {
        return this.allowMobile;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public ProgressProvider getProgressProvider() {
        return this.progressProvider;
    }

    public int getMaxRetries() {
        return this.maxRetries;
    }

    public boolean isAllowRoaming() {
        return this.allowRoaming;
    }

    public boolean isAllowPartial() {
        return this.allowPartial;
    }

    public boolean isNotifyOnInstall() {
        return this.isNotifyOnInstall;
    }

    public f getEnqueueType() {
        return this.enqueueType;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isAutoOpen() {
        return this.autoOpen;
    }

    public JsonSink getTaskListener() {
        return this.taskListener;
    }

    public FailureHandler getProgressListener() {
        return this.progressListener;
    }

    public DownloadMonitor getErrorListener() {
        return this.errorListener;
    }

    public FileDownloadCallback getProgressHandler() {
        return this.progressHandler;
    }

    public ChunkFilterStub getVerifier() {
        return this.verifier;
    }

    public boolean isCheckSpace() {
        return this.checkSpace;
    }

    public boolean isIgnoreCache() {
        return this.ignoreCache;
    }

    /**
     * Returns the live list, not a copy; code that iterates it while another thread may call
     * addListener needs to hold the list's own lock, the same one addListener takes.
     */
    public List<ChunkHandler> getListeners() {
        return this.listeners;
    }

    public int getPriority() {
        return this.priority;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public int[] getSegmentSizes() {
        return this.segmentSizes;
    }

    public String getContentType() {
        return this.contentType;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public DownloadRequest setEnqueueType(f enqueueType) {
        this.enqueueType = enqueueType;
        return this;
    }

    public DownloadRequest setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
        return this;
    }


    public DownloadRequest setEventListener(DownloadConfigListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Skips a null listener and one already present by equals, and every path returns this, so
     * chaining continues either way; adding the same handler twice leaves a single entry.
     */
    public DownloadRequest addListener(ChunkHandler listener) {
        synchronized (this.listeners) {
            if (listener != null && !this.listeners.contains(listener)) {
                this.listeners.add(listener);
                return this;
            } else {
                return this;
            }
        }
    }

    public List<String> getBackupUrls() {
        return this.backupUrls;
    }

    public DownloadRequest setHeaders(List<c> headers) {
        this.headers = headers;
        return this;
    }

    public DownloadRequest setDownloadInterceptor(BinaryCheck downloadInterceptor) {
        this.downloadInterceptor = downloadInterceptor;
        return this;
    }

    public DownloadRequest setErrorListener(DownloadMonitor errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    public DownloadRequest setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DownloadRequest setExtras(JSONObject extras) {
        this.extras = extras;
        return this;
    }

    public DownloadRequest setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isOverwrite() {
        return this.overwrite;
    }

    /**
     * Unlike the other setters it returns void, so it cannot sit in a chain; the value is stored
     * unchecked and read back by getSpeedLimit.
     */
    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
    }

    public boolean isCheckNetwork() {
        return this.checkNetwork;
    }

    public String getTag() {
        return this.tag;
    }

    public DownloadRequest setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    public JSONObject getExtras() {
        return this.extras;
    }

    public BinaryCheck getDownloadInterceptor() {
        return this.downloadInterceptor;
    }

    public Context getAppContext() {
        return this.appContext;
    }

    public DownloadRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public DownloadRequest setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
        return this;
    }

    public DownloadRequest setConnectionCount(int connectionCount) {
        this.connectionCount = connectionCount;
        return this;
    }

    public DownloadRequest setSavePath(@NonNull String savePath) {
        this.savePath = savePath;
        return this;
    }

    public DownloadRequest setIgnoreSize(boolean ignoreSize) {
        this.ignoreSize = ignoreSize;
        return this;
    }

    public String getUrl() {
        return this.url;
    }

    public DownloadRequest setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    public DownloadRequest setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public DownloadRequest setForceInstall(boolean forceInstall) {
        this.forceInstall = forceInstall;
        return this;
    }

    public String getFileName() {
        return this.fileName;
    }

    public DownloadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public DownloadRequest setResumable(boolean resumable) {
        this.resumable = resumable;
        return this;
    }

    public DownloadRequest setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public DownloadRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getSpeedLimit() {
        return this.speedLimit;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public DownloadRequest setAllowPartial(boolean allowPartial) {
        this.allowPartial = allowPartial;
        return this;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public DownloadRequest setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
        return this;
    }

    public boolean isForceInstall() {
        return this.forceInstall;
    }

    public DownloadRequest setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
        return this;
    }

    public DownloadRequest setCheckNetwork(boolean checkNetwork) {
        this.checkNetwork = checkNetwork;
        return this;
    }

    public BaseNotifyTask getCacheConfig() {
        return this.cacheConfig;
    }

    public ByteLimiter getReporter() {
        return this.reporter;
    }

    public boolean isResumable() {
        return this.resumable;
    }

    public boolean isSilent() {
        return this.silent;
    }

    public int getMaxConnections() {
        return this.maxConnections;
    }

    public String getDownloadDir() {
        return this.downloadDir;
    }

    public int getConnectionCount() {
        return this.connectionCount;
    }

    public ConnectionCreator getNotificationConfig() {
        return this.notificationConfig;
    }

    public long getDelayMillis() {
        return this.delayMillis;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public DownloadConfigListener getDownloadListener() {
        return this.downloadListener;
    }

    public DownloadRequest setBackupUrls(List<String> backupUrls) {
        this.backupUrls = backupUrls;
        return this;
    }

    public List<c> getHeaders() {
        return this.headers;
    }

    public DownloadRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public DownloadRequest setTrustAll(boolean trustAll) {
        this.trustAll = trustAll;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public DownloadRequest setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public boolean isForceDownload() {
        return this.forceDownload;
    }

    public DownloadRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    public DownloadRequest setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public DownloadRequest setAllowRoaming(boolean allowRoaming) {
        this.allowRoaming = allowRoaming;
        return this;
    }

    public DownloadRequest setAllowMobile(boolean allowMobile) {
        this.allowMobile = allowMobile;
        return this;
    }

    public boolean isIgnoreSize() {
        return this.ignoreSize;
    }

    public DownloadRequest setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
        return this;
    }

    public DownloadRequest setSupportRange(boolean supportRange) {
        this.supportRange = supportRange;
        return this;
    }

    public boolean isUseCache() {
        return this.useCache;
    }

    public DownloadRequest setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public DownloadRequest setNotifyOnInstall(boolean notifyOnInstall) {
        this.isNotifyOnInstall = notifyOnInstall;
        return this;
    }

    public DownloadConfigListener getEventListener() {
        return this.eventListener;
    }

    public DownloadRequest setSilent(boolean silent) {
        this.silent = silent;
        return this;
    }

    /** Options the task chain reads that no setter of this request fills; they keep their defaults. */
    public boolean allowHttp2;
    public boolean enabledFlag;
    public boolean downloadDirFlag;
    public String downloadDirValue;
    public boolean permissionPrompt;

    /**
     * Reads ignoreCache rather than a field of its own; no setter in this class writes
     * ignoreCache, so the result is false unless the field is assigned directly.
     */
    public boolean isForceRedownload() {
        return ignoreCache;
    }

    /**
     * Reads title, so setTitle and title(...) decide the result; fileName is a separate field and
     * has no effect on it.
     */
    public String getDownloadName() {
        return title;
    }

    /**
     * Reads allowPartial, which defaults to true; setAllowPartial(false) makes this return false.
     */
    public boolean isAllowRetry() {
        return allowPartial;
    }

    /**
     * Reads checkSpace, default true, not forceDownload, so setForceDownload and
     * forceDownload(...) leave this result unchanged.
     */
    public boolean isForceDownloadFlag() {
        return checkSpace;
    }

    public boolean isAllowHttp2() {
        return allowHttp2;
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public boolean isDownloadDirFlag() {
        return downloadDirFlag;
    }

    public String getDownloadDirValue() {
        return downloadDirValue;
    }

    public boolean isPermissionPrompt() {
        return permissionPrompt;
    }

    /**
     * getRangeArray, getFileNameRaw and getFileCallback return exactly what getSegmentSizes,
     * getProgressProvider and getProgressHandler return.
     */
    public int[] getRangeArray() {
        return getSegmentSizes();
    }

    public ProgressProvider getFileNameRaw() {
        return getProgressProvider();
    }

    public FileDownloadCallback getFileCallback() {
        return getProgressHandler();
    }

    /*
     * The fluent names the ad button's request uses (ui.DownloadTask), each the setter above that
     * takes the same value; the options the downloader here has no setter for are kept as given.
     */
    public String extra;
    public boolean needIndependentProcess;
    public int progressInterval;
    public int maxProgressCount;
    public boolean needDefaultBackup;
    public boolean reuseFirstConnection;
    public int backUpUrlRetryCount;
    public boolean needHeadConnection;
    public boolean needHttpsToHttpRetry;
    public boolean needChunkDowngradeRetry;
    public boolean needRetryDelay;
    /**
     * Kept as passed, with no check on its contents or length.
     */
    public org.json.JSONArray retryDelayTimeArray;
    public boolean needReuseRunnable;
    /**
     * Held as a plain Object, so any handler type is accepted and readers must cast it themselves.
     */
    public Object diskSpaceHandler;

    public DownloadRequest backUpUrls(List<String> urls) { return setBackupUrls(urls); }
    public DownloadRequest name(String name) { return setFileName(name); }
    /**
     * Writes the string field extra, which is separate from the extras JSONObject set by extraJson
     * or setExtras.
     */
    public DownloadRequest extra(String extra) { this.extra = extra; return this; }
    public DownloadRequest headers(List<c> headers) { return setHeaders(headers); }
    /**
     * Maps to the enabled flag: showNotification(false) sets enabled to false, so isEnabled then
     * returns false.
     */
    public DownloadRequest showNotification(boolean show) { return setEnabled(show); }
    public DownloadRequest ignoreSize(boolean ignore) { return setIgnoreSize(ignore); }
    public DownloadRequest title(String title) { return setTitle(title); }
    public DownloadRequest savePath(String path) { return setSavePath(path); }
    public DownloadRequest tag(String tag) { return setTag(tag); }
    public DownloadRequest userAgent(String userAgent) { return setUserAgent(userAgent); }
    public DownloadRequest contentType(String contentType) { return setContentType(contentType); }
    public DownloadRequest delayMillis(long delay) { return setDelayMillis(delay); }
    /**
     * Sets eventListener only; downloadListener has no setter and stays null unless it is written
     * directly.
     */
    public DownloadRequest listener(DownloadConfigListener listener) { return setEventListener(listener); }
    /**
     * The methods here that write a field of their own store into public fields that no getter in
     * this class returns; those values are read by direct field access.
     */
    public DownloadRequest needIndependentProcess(boolean need) { needIndependentProcess = need; return this; }
    public DownloadRequest autoOpen(boolean autoOpen) { return setAutoOpen(autoOpen); }
    public DownloadRequest forceDownload(boolean force) { return setForceDownload(force); }
    public DownloadRequest packageName(String packageName) { return setPackageName(packageName); }
    public DownloadRequest progressInterval(int interval) { progressInterval = interval; return this; }
    public DownloadRequest maxProgressCount(int count) { maxProgressCount = count; return this; }
    public DownloadRequest extraJson(JSONObject json) { return setExtras(json); }
    public DownloadRequest needDefaultBackup(boolean need) { needDefaultBackup = need; return this; }
    public DownloadRequest reuseFirstConnection(boolean reuse) { reuseFirstConnection = reuse; return this; }
    /**
     * Writes maxRetries, the field that setMaxRetries and getMaxRetries use; backUpUrlRetryCount
     * is a separate count with its own method.
     */
    public DownloadRequest retryCount(int count) { return setMaxRetries(count); }
    public DownloadRequest backUpUrlRetryCount(int count) { backUpUrlRetryCount = count; return this; }
    public DownloadRequest needHeadConnection(boolean need) { needHeadConnection = need; return this; }
    public DownloadRequest needHttpsToHttpRetry(boolean need) { needHttpsToHttpRetry = need; return this; }
    public DownloadRequest needChunkDowngradeRetry(boolean need) { needChunkDowngradeRetry = need; return this; }
    public DownloadRequest needRetryDelay(boolean need) { needRetryDelay = need; return this; }
    public DownloadRequest retryDelayTimeArray(org.json.JSONArray array) { retryDelayTimeArray = array; return this; }
    public DownloadRequest needReuseRunnable(boolean need) { needReuseRunnable = need; return this; }
    public DownloadRequest priority(int priority) { return setPriority(priority); }
    public DownloadRequest checkNetwork(boolean check) { return setCheckNetwork(check); }
    public DownloadRequest overwrite(boolean overwrite) { return setOverwrite(overwrite); }
    public DownloadRequest mimeType(String mimeType) { return setMimeType(mimeType); }
    public DownloadRequest diskSpaceHandler(Object handler) { diskSpaceHandler = handler; return this; }
}
