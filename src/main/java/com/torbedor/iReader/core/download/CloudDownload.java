/*
 * Fetches a book's bytes from holder.downUrl through an HttpChannel, writes them to the holder's
 * book path and records the book in the shelf database. start() registers the listener and begins
 * the request, and the listener passes the bytes to finish() or marks an error. Every outcome sets
 * both status and mDownloadInfo.downloadStatus, and MSG_BOOK_ADDED goes out only after a
 * successful write.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.ByteArrayInputStream;

import app.book.BookHolder;
import http.HttpEvent;
import http.HttpEventListener;

/**
 * Downloads a book from the cloud into the holder's book path and puts it on the shelf.
 */
public class CloudDownload extends Download {
    public static final int STATUS_WAIT = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    /** Sent to the app's handler once a book is on the shelf. */
    public static final int MSG_BOOK_ADDED = 920023;

    public final BookHolder holder;
    /**
     * Volatile because the listener callback writes it, so other threads that read it see the
     * latest value.
     */
    public volatile int status = STATUS_WAIT;
    public final HttpChannel channel = new HttpChannel();

    public CloudDownload(BookHolder holder) {
        this.holder = holder;
    }

    public String getBookPath() {
        return holder.getBookPath();
    }

    /** Fetches the file on a worker thread; a finished book is added to the shelf database. */
    public void start() {
        status = STATUS_RUNNING;
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_BYTES) {
                    finish((byte[]) data);
                } else if (eventType == HttpChannel.EVENT_ERROR) {
                    LOG.E("CloudDownload", holder.downUrl + ": " + data);
                    status = STATUS_FAILED;
                    mDownloadInfo.downloadStatus = -1;
                }
            }
        });
        channel.getBytes(holder.downUrl);
    }

    private void finish(byte[] data) {
        String path = getBookPath();
        String temp = path + ".tmp";
        // Copying to a .tmp file and then renaming it keeps a partial copy out of the book path;
        // the rename runs only if the copy did not return a negative count.
        if (FILE.copy(new ByteArrayInputStream(data), temp) < 0 || !FILE.rename(temp, path)) {
            status = STATUS_FAILED;
            mDownloadInfo.downloadStatus = -1;
            return;
        }
        // A book already recorded at this path keeps its row, so downloading it again adds no
        // duplicate.
        if (DBAdapter.getInstance().queryBook(path) == null) {
            BookItem item = new BookItem();
            item.mFile = path;
            item.mName = holder.bookName;
            item.mBookID = holder.bookId;
            item.mType = holder.bookType;
            item.mDownUrl = holder.downUrl;
            item.mDownStatus = 0;
            item.mDownTotalSize = data.length;
            item.mReadTime = System.currentTimeMillis();
            DBAdapter.getInstance().insertBook(item);
        }
        status = STATUS_DONE;
        mDownloadInfo.downloadStatus = 4;
        APP.sendEmptyMessage(MSG_BOOK_ADDED);
    }
}
