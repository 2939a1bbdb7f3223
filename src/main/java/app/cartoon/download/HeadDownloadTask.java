/*
 * Downloads one head file for a request into request.localPath, going through a temporary file
 * with the ".th" suffix that is renamed only when the download completes. start returns at once if
 * the file already exists, unless the chapter is listed in ignoredIds. Otherwise it downloads
 * through an HttpChannel when apiUrl is empty, or hands the work to CartoonDownloader with a
 * save_assets parameter. Each outcome is reported to the waiting DownloadState and to callback,
 * which must be set first, as addTask does.
 */
package app.cartoon.download;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.File;

import cartoon.CartoonDownloadModel;
import cartoon.CartoonUtil;

import app.order.CartoonDownloader;

import http.HttpEvent;
import http.HttpEventListener;

/**
 * 封装单页头文件下载任务：维护底层 HttpChannel，
 * 处理临时文件重命名与结果回调。
 */
public class HeadDownloadTask {

    /**
     * Because of the rename, the final path appears only after a complete download.
     */
    public static final String TEMP_SUFFIX = ".th";

    /**
     * Null until downloadWithChannel runs; cancel checks for this.
     */
    public HttpChannel channel;
    public StatusListener callback;
    /**
     * url is used for the direct download and is set by setUrl. apiUrl comes from the constructor
     * and is rewritten on each start.
     */
    public String url;
    public String apiUrl;
    public CartoonPage.DownloadState waiter;
    public CartoonDownloadModel.HeadRequest request;

    public HeadDownloadTask(String url, CartoonDownloadModel.HeadRequest request) {
        this.apiUrl = url;
        this.request = request;
    }

    /**
     * 取消当前任务并通知监听者
     */
    public void cancel() {
        // Stops the channel, deletes the partial temp file, wakes the waiter with failure and
        // reports STEP_ERROR, which makes the manager drop the task.
        if (channel != null) {
            channel.cancel();
        }
        File tempFile = new File(getLocalPath() + TEMP_SUFFIX);
        FILE.deleteFileSafe(tempFile);
        notifyWaiter(false);
        callback.onStep(StatusListener.STEP_ERROR, request);
    }

    public void execute(boolean refreshUrl) {
        // With false, failure is reported without any network request.
        if (refreshUrl) {
            downloadWithChannel();
        } else {
            notifyFailed();
        }
    }

    private void notifyFailed() {
        notifyWaiter(false);
        callback.onStep(StatusListener.STEP_ERROR, request);
    }

    /** 本地文件已存在时直接回调成功并返回 false，否则返回 true */
    private boolean isLocalMissing() {
        // An existing file counts as success, so the manager parses it at once.
        if (FILE.isExist(request.localPath)) {
            notifySucceeded(request.localPath);
            return false;
        }
        return true;
    }

    private void notifySucceeded(String localPath) {
        notifyWaiter(true);
        callback.onStep(StatusListener.STEP_PARSE, request);
    }

    /** 直接通过 HttpChannel 下载头文件 */
    private void downloadWithChannel() {
        // When the chapter is in ignoredIds, an existing file is not accepted and the download
        // goes ahead. Its index is then removed, so only this one download bypasses the check.
        boolean ignored = CartoonHeadManager.getInstance().ignoredIds.contains(request.chapterIndex);
        if (!ignored) {
            if (!isLocalMissing()) {
                return;
            }
        }
        if (TextUtils.isEmpty(url)) {
            notifyFailed();
            return;
        }
        CartoonHeadManager.getInstance().ignoredIds.remove(request.chapterIndex);
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object arg) {
                // what 0 is handled as failure and 7 as completion; other codes are ignored.
                switch (what) {
                    case 0:
                        onDownloadFailed(HeadDownloadTask.this);
                        break;
                    case 7:
                        boolean exists = FILE.isExist(getLocalPath() + TEMP_SUFFIX);
                        // If the temp file is absent, neither the waiter nor the callback is told
                        // anything here.
                        if (!exists) {
                            return;
                        }
                        boolean renamed = FILE.rename(getLocalPath() + TEMP_SUFFIX, getLocalPath());
                        if (renamed) {
                            onFileReady(HeadDownloadTask.this, getLocalPath());
                        } else {
                            onDownloadFailed(HeadDownloadTask.this);
                        }
                        break;
                }
            }
        });
        channel.downloadFile(url, getLocalPath() + TEMP_SUFFIX);
    }

    public static void onDownloadFailed(HeadDownloadTask task) {
        task.notifyFailed();
    }

    public static void onFileReady(HeadDownloadTask task, String path) {
        task.notifySucceeded(path);
    }

    public String getLocalPath() {
        return request.localPath;
    }

    public void notifyWaiter(boolean success) {
        // The flags are set under the waiter's own monitor before notifyAll, so a thread waiting
        // on it reads both after it wakes. A null waiter does nothing.
        CartoonPage.DownloadState ds = waiter;
        if (ds != null) {
            synchronized (ds) {
                ds.finished = true;
                ds.success = success;
                ds.notifyAll();
            }
        }
    }

    public void setCallback(StatusListener callback) {
        this.callback = callback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setWaiter(CartoonPage.DownloadState waiter) {
        this.waiter = waiter;
    }

    public void start() {
        // 启动下载：有接口地址时通过接口下载，否则直接下载
        boolean shouldDownload = CartoonHeadManager.getInstance().ignoredIds.contains(request.chapterIndex);
        if (!shouldDownload) {
            boolean localMissing = isLocalMissing();
            if (!localMissing) {
                return;
            }
        }
        if (TextUtils.isEmpty(apiUrl)) {
            downloadWithChannel();
        } else {
            if (CartoonUtil.isValidSource(request.sourceType)) {
                // Valid sources have their cache deleted before the download is handed off.
                CartoonUtil.deleteCache(getLocalPath());
            }
            int bookId = 0;
            try {
                // A non-numeric book id is logged and stays 0, which leads to save_assets=0.
                bookId = Integer.parseInt(request.bookId);
            } catch (Exception e) {
                LOG.e(e);
            }
            // For example, book id "123" with isSaveAssets true gives save_assets=1, while "abc"
            // gives 0. This branch reports no step itself.
            if (bookId != 0 && CartoonDownloader.isSaveAssets(bookId)) {
                apiUrl = URL.replaceUrlParam(apiUrl, "save_assets", "1");
            } else {
                apiUrl = URL.replaceUrlParam(apiUrl, "save_assets", "0");
            }
            CartoonDownloader.getInstance().download(apiUrl, getLocalPath(), request.sourceType);
        }
    }
}
