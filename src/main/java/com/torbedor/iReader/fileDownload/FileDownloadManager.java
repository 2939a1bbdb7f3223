/*
 * Runs file downloads, each on its own thread, keyed by target path in records, which is guarded
 * by the manager's lock. download() registers the info and starts a thread that streams into
 * path.tmp, checking before each write that records still maps the path to that same info;
 * cancel() or a newer download for the path breaks the link and stops the thread. A finished file
 * is renamed into place and appended to a JSON list in SPHelper, which getFilePropertys reads
 * back.
 */
package com.torbedor.iReader.fileDownload;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps the app's file downloads by the path they save to. A download runs on its own thread and
 * tells the screen in front of its progress (msg 99999 with its FileDownloadInfor), of its end
 * (910035) or of a network failure (910036); finished downloads are remembered across starts.
 */
public class FileDownloadManager {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_FINISH = 4;
    public static final int MSG_UPDATE = 99999;
    public static final int MSG_FINISH = 910035;
    public static final int MSG_NET_ERROR = 910036;
    public static final String KEY_FINISHED = "file_download_finished";

    public static final FileDownloadManager instance = new FileDownloadManager();
    public final LinkedHashMap<String, Object> records = new LinkedHashMap<>();

    public static FileDownloadManager getInstance() {
        return instance;
    }

    /**
     * Drops the record of every finished download whose file has since been deleted.
     */
    public synchronized void checkBookAndDeleteRecord() {
        // Running downloads are skipped because their data sits in the .tmp file until the rename,
        // so a missing file at the path is expected for them.
        Iterator<java.util.Map.Entry<String, Object>> it = records.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, Object> entry = it.next();
            if (entry.getValue() instanceof FileDownloadInfor
                    && ((FileDownloadInfor) entry.getValue()).mDownload_INFO != null
                    && ((FileDownloadInfor) entry.getValue()).mDownload_INFO.downloadStatus == STATUS_RUNNING) {
                continue;
            }
            if (!FILE.isExist(entry.getKey())) {
                it.remove();
            }
        }
    }

    /** The finished downloads of a type whose files are still there. */
    public synchronized ArrayList<FileDownloadInfor> getFilePropertys(int type) {
        ArrayList<FileDownloadInfor> list = new ArrayList<>();
        // Reads the stored finished list rather than records, so it also covers downloads from
        // earlier runs; an entry whose file was deleted is filtered out here but stays in storage.
        for (FileDownloadInfor info : finished()) {
            if (info.mType == type && info.mDownload_INFO != null && FILE.isExist(info.mDownload_INFO.filePathName)) {
                list.add(info);
            }
        }
        return list;
    }

    private List<FileDownloadInfor> finished() {
        List<FileDownloadInfor> list = JSON.parseArray(SPHelper.getInstance().getString(KEY_FINISHED, "[]"), FileDownloadInfor.class);
        return list == null ? new ArrayList<FileDownloadInfor>() : list;
    }

    /**
     * Synchronized because it reads, edits and rewrites the whole stored list, so two downloads
     * finishing at once cannot each write a list without the other's entry. Removing any entry
     * with the same path first keeps one entry per path, the newest last.
     */
    private synchronized void saveFinished(FileDownloadInfor info) {
        List<FileDownloadInfor> list = finished();
        for (Iterator<FileDownloadInfor> it = list.iterator(); it.hasNext(); ) {
            if (info.mDownload_INFO.filePathName.equals(it.next().mDownload_INFO.filePathName)) {
                it.remove();
            }
        }
        list.add(info);
        SPHelper.getInstance().setString(KEY_FINISHED, JSON.toJSONString(list));
    }

    /** Downloads the file of info (mDownloadUrl) to its path, once at a time per path. */
    public void download(final FileDownloadInfor info) {
        // info.mDownload_INFO must be set; the full constructor sets it only when a file path is
        // given.
        final DOWNLOAD_INFO progress = info.mDownload_INFO;
        synchronized (this) {
            // Only the same object, while it is running, is ignored. A different info for the same
            // path replaces the record, and the older thread stops at its next check.
            if (records.get(progress.filePathName) == info && progress.downloadStatus == STATUS_RUNNING) {
                return;
            }
            records.put(progress.filePathName, info);
            progress.downloadStatus = STATUS_RUNNING;
            progress.fileCurrSize = 0;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String temp = progress.filePathName + ".tmp";
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new java.net.URL(info.mDownloadUrl).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + connection.getResponseCode());
                    }
                    progress.fileTotalSize = connection.getContentLength();
                    FILE.createDirWithFile(temp);
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checked under the lock before each write: after cancel() or a
                            // replacing download the thread returns, the streams close and finally
                            // disconnects.
                            synchronized (FileDownloadManager.this) {
                                if (records.get(progress.filePathName) != info) {
                                    return;
                                }
                            }
                            out.write(buffer, 0, n);
                            progress.fileCurrSize += n;
                            // One update per read: a 1,048,576-byte file read in full 8192-byte
                            // buffers posts 128 updates, more when reads return less.
                            post(MSG_UPDATE, info);
                        }
                    }
                    // Checked again after the last chunk so a cancel that lands at the end does
                    // not rename the file into place.
                    synchronized (FileDownloadManager.this) {
                        if (records.get(progress.filePathName) != info) {
                            return;
                        }
                    }
                    if (!FILE.rename(temp, progress.filePathName)) {
                        throw new java.io.IOException("rename " + temp);
                    }
                    progress.downloadStatus = STATUS_FINISH;
                    // Stored before the messages are posted, so a screen that reloads on
                    // MSG_FINISH finds the file in the list.
                    saveFinished(info);
                    post(MSG_UPDATE, info);
                    post(MSG_FINISH, null);
                } catch (Exception e) {
                    LOG.E("FileDownloadManager", info.mDownloadUrl + ": " + e);
                    FILE.delete(temp);
                    progress.downloadStatus = STATUS_FAILED;
                    post(MSG_UPDATE, info);
                    post(MSG_NET_ERROR, null);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private static void post(int what, Object obj) {
        // With no current handler the message is dropped, not queued.
        Handler handler = APP.getCurrHandler();
        if (handler != null) {
            Message.obtain(handler, what, obj).sendToTarget();
        }
    }

    /** Stops the download to the path and forgets it; deleteFile also deletes what it saved. */
    public void cancel(String path, boolean deleteFile) {
        cancel(path, deleteFile, true);
    }

    /** As cancel(path, deleteFile); with notify the screen in front hears of it (msg 99999). */
    public void cancel(String path, boolean deleteFile, boolean notify) {
        Object info;
        synchronized (this) {
            // Removing the record is what makes a running thread stop at its next check.
            info = records.remove(path);
        }
        // Deletes the partial and the finished file; the stored finished list keeps its entry,
        // which getFilePropertys then skips.
        if (deleteFile) {
            FILE.delete(path + ".tmp");
            FILE.delete(path);
        }
        if (info instanceof FileDownloadInfor && ((FileDownloadInfor) info).mDownload_INFO != null) {
            ((FileDownloadInfor) info).mDownload_INFO.downloadStatus = STATUS_NONE;
            if (notify) {
                post(MSG_UPDATE, info);
            }
        }
    }

    /** A recommended book that is now opened is no longer recommended on the shelf (comicui). */
    public void removeRecommedDb(String path, int type, int bookId) {
        // Keeps every recommendation whose bookId differs, dropping all matches, and assigns a new
        // list instead of editing the old one.
        java.util.List<app.book.BookHolder> kept = new java.util.ArrayList<>();
        for (app.book.BookHolder book : app.shelf.BookShelfManager.getInstance().recommendations) {
            if (book.bookId != bookId) {
                kept.add(book);
            }
        }
        app.shelf.BookShelfManager.getInstance().recommendations = kept;
    }
}
