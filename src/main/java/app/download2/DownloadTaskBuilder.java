/*
 * Wraps DownloadTask in a fluent builder: each chained method sets a value on the task through
 * super and returns this, so a chain keeps the builder type to its end. Overriding setters narrow
 * the return type. The rest route their value to a differently named task setter, or keep it in
 * one of three builder fields. Because routing goes through super, it always reaches the task's
 * own setter and never another override in this class.
 */
package app.download2;

import android.content.Context;

import com.ss.android.socialbase.downloader.constants.f;
import com.ss.android.socialbase.downloader.model.c;

import org.json.JSONObject;

import java.util.List;

import app.download.task.DownloadTask;
import setupBrightnessWindow.BinaryCheck;
import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.DownloadMonitor;
import setupBrightnessWindow.ErrorHandler;
import setupBrightnessWindow.FailureHandler;
import setupBrightnessWindow.JsonSink;

/**
 * The task chain AppDownloadManager builds a download with. Its setter names do not all fit their
 * arguments, so each hands its value to the task's setter for that value (the download's name, its
 * folder, its mime type, its extra JSON ...); the chain ends in the task itself.
 */
public class DownloadTaskBuilder extends DownloadTask {
    /**
     * Set once by the constructor and never read within this class.
     */
    public final Context context;
    /**
     * These three fields start at 0, 0 and false and are filled by setMaxConnections, setPriority
     * and setCheckSpace; no task setter receives them here.
     */
    public int maxConnections;
    public int bufferSize;
    public boolean checkSpace;

    /**
     * Runs DownloadTask's no-argument constructor before keeping the context.
     */
    public DownloadTaskBuilder(Context context) {
        this.context = context;
    }

    /**
     * Same as the constructor; it lets a chain start in one expression.
     */
    public static DownloadTaskBuilder newTaskBuilder(Context context) {
        return new DownloadTaskBuilder(context);
    }
    @Override
    public DownloadTaskBuilder setDownloadPath(String url) {
        super.setDownloadPath(url);
        return this;
    }

    @Override
    public DownloadTaskBuilder setBackupUrls(List<String> backupUrls) {
        super.setBackupUrls(backupUrls);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAcceptEncoding(String fileName) {
        super.setAcceptEncoding(fileName);
        return this;
    }

    @Override
    public DownloadTaskBuilder setFileExtension(String title) {
        super.setFileExtension(title);
        return this;
    }

    @Override
    public DownloadTaskBuilder setUserAgent(String savePath) {
        super.setUserAgent(savePath);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowDelete(boolean ignoreSize) {
        super.setAllowDelete(ignoreSize);
        return this;
    }

    @Override
    public DownloadTaskBuilder setHeaders(List<c> headers) {
        super.setHeaders(headers);
        return this;
    }

    @Override
    public DownloadTaskBuilder setRetryPolicy(FailureHandler retryHandler) {
        super.setRetryPolicy(retryHandler);
        return this;
    }

    /**
     * Stored on the builder only; the task is not given the value.
     */
    public DownloadTaskBuilder setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    @Override
    public DownloadTaskBuilder setChunkCount(int chunkCount) {
        super.setChunkCount(chunkCount);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAutoResume(boolean autoResume) {
        super.setAutoResume(autoResume);
        return this;
    }

    /**
     * Hands its argument to setCustomHeader. DownloadTask also has setMimeType(String), called by
     * setReferer, so this method overrides it: a call through a DownloadTask reference also ends
     * in setCustomHeader.
     */
    public DownloadTaskBuilder setMimeType(String extra) {
        super.setCustomHeader(extra);
        return this;
    }

    /**
     * The task's setMimeType receives the value; super bypasses the override above.
     */
    public DownloadTaskBuilder setReferer(String mimeType) {
        super.setMimeType(mimeType);
        return this;
    }

    /**
     * Overrides the task's setPriority(int), which setRetryCount calls through super. On this
     * object, a setPriority call not made through super only fills bufferSize.
     */
    public DownloadTaskBuilder setPriority(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    /**
     * Routes to the task's setRetryCount, which this class overrides below; super keeps the call
     * from reaching that override.
     */
    public DownloadTaskBuilder setTimeoutRetry(int maxRetries) {
        super.setRetryCount(maxRetries);
        return this;
    }

    @Override
    public DownloadTaskBuilder addNotificationListener(DownloadConfigListener listener) {
        super.addNotificationListener(listener);
        return this;
    }

    @Override
    public DownloadTaskBuilder addMainListener(DownloadConfigListener listener) {
        super.addMainListener(listener);
        return this;
    }

    @Override
    public DownloadTaskBuilder setErrorHandler(ErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
        return this;
    }

    /**
     * Also overrides the task's setAllowSegment(boolean); the value goes to the task's
     * setForceRedownload.
     */
    public DownloadTaskBuilder setAllowSegment(boolean forceRedownload) {
        super.setForceRedownload(forceRedownload);
        return this;
    }

    /**
     * Overrides the task's setForceRedownload(boolean), which setAllowSegment reaches through
     * super; here the value goes to setSupportResume.
     */
    public DownloadTaskBuilder setForceRedownload(boolean resumable) {
        super.setSupportResume(resumable);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowSafeName(boolean silent) {
        super.setAllowSafeName(silent);
        return this;
    }

    @Override
    public DownloadTaskBuilder setChunkCounter(ByteLimiter counter) {
        super.setChunkCounter(counter);
        return this;
    }

    @Override
    public DownloadTaskBuilder setStatusListener(ConnectionCreator listener) {
        super.setStatusListener(listener);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowWakeLock(boolean forceInstall) {
        super.setAllowWakeLock(forceInstall);
        return this;
    }

    @Override
    public DownloadTaskBuilder setOutputPath(String downloadDir) {
        super.setOutputPath(downloadDir);
        return this;
    }

    @Override
    public DownloadTaskBuilder setCookie(String userAgent) {
        super.setCookie(userAgent);
        return this;
    }

    @Override
    public DownloadTaskBuilder setMinProgressStep(long delayMillis) {
        super.setMinProgressStep(delayMillis);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowHttp2(boolean allowHttp2) {
        super.setAllowHttp2(allowHttp2);
        return this;
    }

    @Override
    public DownloadTaskBuilder setDownloadName(String name) {
        super.setDownloadName(name);
        return this;
    }

    /**
     * Feeds the task's own setAllowSegment through super, skipping this class's override, which
     * sends values elsewhere.
     */
    public DownloadTaskBuilder setAllowDecompress(boolean supportRange) {
        super.setAllowSegment(supportRange);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowRetry(boolean allowRetry) {
        super.setAllowRetry(allowRetry);
        return this;
    }

    @Override
    public DownloadTaskBuilder setWifiOnly(boolean wifiOnly) {
        super.setWifiOnly(wifiOnly);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowCache(boolean allowCache) {
        super.setAllowCache(allowCache);
        return this;
    }

    /**
     * The f value becomes the task's download priority via setDownloadPriority.
     */
    public DownloadTaskBuilder setEnqueueType(f enqueueType) {
        super.setDownloadPriority(enqueueType);
        return this;
    }

    @Override
    public DownloadTaskBuilder setThreadPoolProvider(JsonSink monitor) {
        super.setThreadPoolProvider(monitor);
        return this;
    }

    @Override
    public DownloadTaskBuilder setEventListener(ProgressProvider provider) {
        super.setEventListener(provider);
        return this;
    }

    /**
     * Kept in the builder field; no task setter sees it.
     */
    public DownloadTaskBuilder setCheckSpace(boolean checkSpace) {
        this.checkSpace = checkSpace;
        return this;
    }

    @Override
    public DownloadTaskBuilder setFileNamer(DownloadMonitor fileNamer) {
        super.setFileNamer(fileNamer);
        return this;
    }

    @Override
    public DownloadTaskBuilder setSpeedLimiter(BinaryCheck limiter) {
        super.setSpeedLimiter(limiter);
        return this;
    }

    /**
     * Hands its flag to the task's setAllowNotification.
     */
    public DownloadTaskBuilder setSupportRange(boolean notifyOnInstall) {
        super.setAllowNotification(notifyOnInstall);
        return this;
    }

    @Override
    public DownloadTaskBuilder setNetworkFactory(ChunkFilterStub factory) {
        super.setNetworkFactory(factory);
        return this;
    }

    @Override
    public DownloadTaskBuilder setExtraJson(JSONObject extras) {
        super.setExtraJson(extras);
        return this;
    }

    /**
     * The tag goes to the task's setExtraText.
     */
    public DownloadTaskBuilder setTaskTag(String tag) {
        super.setExtraText(tag);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowOverwrite(boolean allowOverwrite) {
        super.setAllowOverwrite(allowOverwrite);
        return this;
    }

    @Override
    public DownloadTaskBuilder setContentType(String contentType) {
        super.setContentType(contentType);
        return this;
    }

    @Override
    public DownloadTaskBuilder setRangeArray(int[] rangeArray) {
        super.setRangeArray(rangeArray);
        return this;
    }

    /**
     * Overrides the task's setRetryCount(int) and passes the value on as the task's priority. The
     * task's setPriority is reached through super, not through the bufferSize override.
     */
    public DownloadTaskBuilder setRetryCount(int priority) {
        super.setPriority(priority);
        return this;
    }

    /**
     * Hands its flag to the task's setEnabled.
     */
    public DownloadTaskBuilder setEnabledFlag(boolean overwrite) {
        super.setEnabled(overwrite);
        return this;
    }

    @Override
    public DownloadTaskBuilder setTotalBytes(long totalBytes) {
        super.setTotalBytes(totalBytes);
        return this;
    }

    @Override
    public DownloadTaskBuilder setAllowMultiThread(boolean allowMultiThread) {
        super.setAllowMultiThread(allowMultiThread);
        return this;
    }
}
