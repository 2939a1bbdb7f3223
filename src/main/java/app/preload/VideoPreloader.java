/*
 * Downloads one video into a local temp file with HTTP Range requests, resuming from however many
 * bytes the temp file already holds. preload either reports an existing cache at once or queues an
 * asynchronous OkHttp call. The callback streams the body into the temp file through an 8 KB
 * buffer. A full preload whose file length matches is then renamed to the cache file. Listeners
 * are shared state, appended while loading and notified under one lock on the PreloadListener
 * class, common to every preloader instance. Each outcome of the queued call ends with
 * PreloadManager.removeItem for the item.
 */
package app.preload;

import video.VideoItem;
import manager.PreloadManager;
import utils.FileUtils;
import utils.Logger2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 预加载单个视频
 *
 */
public class VideoPreloader {

    public Context context;
    public VideoItem item;

    /**
     * Set by setCancelled from any thread and polled once per read in the download loop, hence
     * volatile; a cancel keeps the partial temp file, so a later preload resumes from its length.
     */
    public volatile boolean cancelled = false;
    public File tempFile = null;
    public File cacheFile = null;
    /**
     * Notification always iterates this under the lock on PreloadListener.class, and appends made
     * while a download is loading take the same lock.
     */
    public final List<PreloadListener> listeners = new ArrayList<>();
    /**
     * Once true, further preload calls only attach their listener, which then receives the outcome
     * of the download already queued.
     */
    public volatile boolean loading = false;

    /**
     * 预加载监听器
     *
     */
    public interface PreloadListener {

        /**
         * In this class progress is raised only on cancellation, and then carries the HTTP
         * response code, not a percentage.
         */
        void onProgress(VideoItem item, int progress);

        /**
         * status is 200 when a cached copy already satisfies the request, otherwise the HTTP code
         * of the finished download.
         */
        void onStatus(VideoItem item, int status);

        /**
         * errorCode is 601 when no response was received, otherwise the HTTP code of the failing
         * response.
         */
        void onError(VideoItem item, int errorCode, String errorMsg);
    }


    /**
     * Both paths come from the item's cache directory and cache key, so preloaders made for the
     * same item read and write the same files.
     */
    public VideoPreloader(Context context, VideoItem item) {
        this.context = context;
        this.item = item;
        tempFile = FileUtils.getTempFile(item.getCacheDir(), item.getCacheKey());
        cacheFile = FileUtils.getCacheFile(item.getCacheDir(), item.getCacheKey());
    }

    public VideoItem getItem() {
        return this.item;
    }

    /**
     * 预加载
     */
    public void preload(PreloadListener preloadListener) {
        // 已在加载中时只追加监听器
        if (this.loading) {
            synchronized (PreloadListener.class) {
                this.listeners.add(preloadListener);
            }
            return;
        }

        // 未在加载中时才会走到这
        this.listeners.add(preloadListener);
        // A finished cache file always satisfies the request; a partial preload is also satisfied
        // once the temp file holds at least preloadSize bytes, e.g. 1048576 bytes on disk against
        // a preloadSize of 1048576.
        if (cacheFile.exists() || (!item.isPreloadAll() && (this.tempFile.length() >= item.getPreloadSize()))) {
            Logger2.info("VideoPreload", "Cache file is exist");
            // Status 1 marks the item ready, 200 is reported as if the server had answered, and
            // the item leaves the manager because no download will run.
            item.setStatus(1);
            notifyStatus(item, 200);
            PreloadManager.removeItem(item);
        } else {
            // loading is set before the request is queued, so calls arriving during the download
            // only attach listeners.
            loading = true;
            item.setStatus(0);
            startDownload();
        }
    }

    /**
     * 开始下载，按Range分段预加载
     */
    private void startDownload() {
        OkHttpClient.Builder httpBuilder;
        if (PreloadManager.httpClient == null) { // 以视频的配置创建client
            httpBuilder = new OkHttpClient.Builder();
        } else {  // 基于已有client的配置创建
            httpBuilder = PreloadManager.httpClient.newBuilder();
        }

        // The item's timeouts override those of the shared client, while newBuilder keeps the
        // shared client's other settings.
        OkHttpClient httpClient =
                httpBuilder
                        .connectTimeout(item.getConnectTimeout(), TimeUnit.MILLISECONDS)
                        .readTimeout(item.getReadTimeout(), TimeUnit.MILLISECONDS)
                        .writeTimeout(item.getWriteTimeout(), TimeUnit.MILLISECONDS)
                        .build();
        Request.Builder httpRequestBuilder = new Request.Builder();
        // The temp file length is the resume point, e.g. a 300000-byte temp file gives a range
        // starting at 300000.
        final long rangeStart = tempFile.length();
        // A full preload asks for everything after the resume point; a partial one stops at
        // preloadSize, e.g. bytes=300000-1048576 for a preloadSize of 1048576.
        if (item.isPreloadAll()) {
            httpRequestBuilder
                    .header("RANGE", "bytes=" + rangeStart + "-")
                    .url(item.getUrl())
                    .get()
                    .build();
        } else {
            httpRequestBuilder
                    .header("RANGE", "bytes=" + rangeStart + "-" + item.getPreloadSize())
                    .url(item.getUrl())
                    .get()
                    .build();
        }
        // enqueue runs the callback on an OkHttp dispatcher thread, so preload returns without
        // waiting for the network.
        httpClient
                .newCall(httpRequestBuilder.build())
                .enqueue(
                        new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                // No response arrived, so the fixed code 601 stands in for an HTTP
                                // status.
                                reportError(VideoPreloader.this, getItemOf(VideoPreloader.this), 601, e.getMessage());
                                PreloadManager.removeItem(getItemOf(VideoPreloader.this));
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                RandomAccessFile tempFileAccessor = null;
                                InputStream is = null;
                                ResponseBody respBody = null;
                                long contentLen = 0L;
                                // startPos is replaced once a body arrives, depending on whether
                                // the server honoured the range.
                                long startPos = rangeStart;
                                try {
                                    if (null == response) {
                                        reportError(
                                                VideoPreloader.this,
                                                getItemOf(VideoPreloader.this),
                                                601,
                                                "Network link failed.");
                                    } else if (response.isSuccessful()) {
                                        respBody = response.body();
                                        if (null != respBody) {
                                            // This is the expected final file length: the write
                                            // start plus this body. For example, 300000
                                            // + 748577 = 1048577.
                                            startPos = response.code() == 206 ? rangeStart : 0L;
                                            contentLen = startPos + respBody.contentLength();
                                            is = respBody.byteStream();
                                        }
                                        // A successful status with no body reports an error and
                                        // writes nothing.
                                        if (null == is) {
                                            reportError(
                                                    VideoPreloader.this,
                                                    getItemOf(VideoPreloader.this),
                                                    response.code(),
                                                    response.message());
                                        }
                                    } else {
                                        reportError(
                                                VideoPreloader.this,
                                                getItemOf(VideoPreloader.this),
                                                response.code(),
                                                response.message());
                                    }

                                    // Only a successful response with a body sets is, so every
                                    // error path goes straight to the finally block.
                                    if (null != is) {
                                        int readLen = -1;
                                        byte[] cacheBytes = new byte[8192];
                                        int cacheLen = 0;
                                        // Counts only the bytes of this response, not those
                                        // already on disk.
                                        long allReadLen = 0;
                                        long writePos = startPos;
                                        tempFileAccessor =
                                                new RandomAccessFile(getTempFileOf(VideoPreloader.this), "rw");
                                        // Each read is capped at the free space left in the
                                        // buffer, so cacheLen equals allReadLen modulo 8192 until
                                        // the last chunk.
                                        while ((readLen = is.read(cacheBytes, cacheLen, cacheBytes.length - cacheLen)) != -1) {
                                            // Cancelling returns without writing the buffered
                                            // bytes or deleting the temp file; the finally block
                                            // still closes everything and removes the item.
                                            if (VideoPreloader.this.isCancelledOf(VideoPreloader.this)) {
                                                reportProgress(
                                                        VideoPreloader.this,
                                                        getItemOf(VideoPreloader.this),
                                                        response.code());
                                                return;
                                            }

                                            cacheLen += readLen;
                                            allReadLen += readLen;
                                            boolean isFinish = false;
                                            // 缓冲区写满，或读完了请求的长度时，写入文件
                                            if (allReadLen % cacheBytes.length == 0
                                                    || allReadLen == contentLen - startPos) {
                                                isFinish = true;
                                            }

                                            if (isFinish) {
                                                // writePos is an absolute offset in the temp file,
                                                // so a resumed 206 body lands right after the bytes
                                                // already stored.
                                                FileUtils.writeFile(
                                                        tempFileAccessor,
                                                        cacheBytes,
                                                        Long.valueOf(writePos).intValue(),
                                                        cacheLen,
                                                        getItemOf(VideoPreloader.this).getCacheKey());

                                                writePos += cacheLen;
                                                cacheLen = 0;
                                            }
                                        }

                                        // Flushes the rest when the body length was unknown or the
                                        // stream ended before reaching it.
                                        if (cacheLen > 0) {
                                            FileUtils.writeFile(
                                                    tempFileAccessor,
                                                    cacheBytes,
                                                    Long.valueOf(writePos).intValue(),
                                                    cacheLen,
                                                    getItemOf(VideoPreloader.this).getCacheKey());
                                            writePos += cacheLen;
                                            cacheLen = 0;
                                        }
                                        // Without a Content-Length, the expected length becomes
                                        // the end of what was written, so the completeness check
                                        // below compares against the bytes actually stored.
                                        if (respBody.contentLength() < 0) {
                                            contentLen = writePos;
                                        }

                                        // 读完了响应流：完整预加载且文件长度一致时转为缓存文件
                                        if (getItemOf(VideoPreloader.this).isPreloadAll()
                                                && contentLen == getTempFileOf(VideoPreloader.this).length()
                                        ) {
                                            finishDownload(VideoPreloader.this);
                                            // The missing file is raised as an exception so the
                                            // catch block deletes both files and reports an error,
                                            // not success.
                                            if (!VideoPreloader.this.cacheFile.exists()) {
                                                throw new IOException("Cache file missing after completion");
                                            }
                                        }

                                        // Success carries the HTTP code, e.g. 206 for a ranged
                                        // reply or 200 when the whole file was sent.
                                        reportStatus(
                                                VideoPreloader.this,
                                                getItemOf(VideoPreloader.this),
                                                response.code());
                                    }
                                } catch (Throwable t) {
                                    // Any failure while reading, writing or completing deletes
                                    // both the temp and cache files, so the next preload starts
                                    // again from byte 0.
                                    t.printStackTrace();
                                    discardFiles(VideoPreloader.this);
                                    // 流没有正常结束
                                    reportError(
                                            VideoPreloader.this,
                                            getItemOf(VideoPreloader.this),
                                            null != response ? response.code() : 601,
                                            t.getMessage());
                                } finally {
                                    // The temp file, stream, body and response are closed in that
                                    // order. A close error is only logged, so removeItem below still runs.
                                    try {
                                        if (null != tempFileAccessor) {
                                            tempFileAccessor.close();
                                        }
                                        if (null != is) {
                                            is.close();
                                        }
                                        if (null != respBody) {
                                            respBody.close();
                                        }
                                        if (null != response) {
                                            response.close();
                                        }
                                        Logger2.debug("VideoPreload", "Pre finally ", getItemOf(VideoPreloader.this).getUrl(), " Preload size=", getItemOf(VideoPreloader.this).getPreloadSize());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // Runs for every outcome of onResponse, including a cancelled
                                    // download and a thrown error.
                                    PreloadManager.removeItem(getItemOf(VideoPreloader.this));
                                }
                            }
                        });
    }

    /**
     * 通知预加载错误
     *
     * @param item      视频对象
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    private void notifyError(VideoItem item, int errorCode, String errorMsg) {
        // The lock is the interface's Class object, shared by all preloaders, so notifications
        // from different downloads never overlap; null entries in the list are skipped.
        synchronized (PreloadListener.class) {
            for (PreloadListener pl : this.listeners) {
                if (null != pl) {
                    pl.onError(item, errorCode, errorMsg);
                }
            }
        }
    }

    /**
     * 通知预加载进度
     *
     * @param item     视频对象
     * @param progress 预加载进度
     */
    private void notifyProgress(VideoItem item, int progress) {

        synchronized (PreloadListener.class) {
            for (PreloadListener pl : this.listeners) {
                if (null != pl) {
                    pl.onProgress(item, progress);
                }
            }
        }
    }

    /**
     * 通知预加载状态
     *
     * @param item   视频对象
     * @param status 预加载状态
     */
    private void notifyStatus(VideoItem item, int status) {
        synchronized (PreloadListener.class) {
            for (PreloadListener pl : this.listeners) {
                if (null != pl) {
                    pl.onStatus(item, status);
                }
            }
        }
    }

    /**
     * 设置是否已经取消预加载
     */
    public void setCancelled(boolean isCancelled) {
        // Only the download loop reads this flag, so it takes effect at the next chunk read and
        // nowhere else.
        this.cancelled = isCancelled;
    }

    private void deleteFiles() {
        try {
            // File.delete signals failure through its return value, which is ignored here;
            // removing the cache file too leaves nothing for preload's cache check to find.
            this.cacheFile.delete();
            this.tempFile.delete();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 预加载完成的时候对缓存文件重命名
     */
    private void renameCacheFile() {
        try {
            // renameTo reports failure through its return value and not an exception. It is turned
            // into an exception only so it gets logged; the download then finds no cache file and
            // fails.
            if (!this.tempFile.renameTo(this.cacheFile)) {
                throw new IOException(
                        "Error renaming file "
                                + this.tempFile
                                + " to "
                                + this.cacheFile
                                + " for completion!");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Logger2.info("VideoPreload", t.getMessage());
        }
    }

    /**
     * These static helpers give the anonymous callback an explicit path to the instance's private
     * methods and fields.
     */
    public static void reportProgress(VideoPreloader videoPreloader, VideoItem videoItem, int e) {
        videoPreloader.notifyProgress(videoItem, e);
    }

    public static VideoItem getItemOf(VideoPreloader videoPreloader) {
        return videoPreloader.item;
    }

    public static void reportStatus(VideoPreloader videoPreloader, VideoItem videoItem, int
            responseCode) {
        videoPreloader.notifyStatus(videoItem, responseCode);
    }

    public static void reportError(VideoPreloader videoPreloader, VideoItem videoItem, int code,
                                   String message) {
        videoPreloader.notifyError(videoItem, code, message);
    }

    public static boolean isCancelledOf(VideoPreloader videoPreloader) {
        return videoPreloader.cancelled;
    }

    public static File getTempFileOf(VideoPreloader videoPreloader) {
        return videoPreloader.tempFile;
    }

    public static void discardFiles(VideoPreloader videoPreloader) {
        videoPreloader.deleteFiles();
    }

    /**
     * Renaming is the completion step, reached only for a full preload whose temp file length
     * matches the expected length.
     */
    public static void finishDownload(VideoPreloader videoPreloader) {
        videoPreloader.renameCacheFile();
    }
}
