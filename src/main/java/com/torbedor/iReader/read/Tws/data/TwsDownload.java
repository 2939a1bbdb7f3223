/*
 * Downloads one URL to a file: start() runs fetch() on HttpChannel's executor, which streams into
 * the ".tmp" path set by the Builder and renames it to the final path only once complete.
 * Listeners then hear onFinish on that worker thread, or onError after a failure, while cancel()
 * notifies them at once and the read loop stops at its next chunk.
 */
package com.torbedor.iReader.read.Tws.data;

import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One file of listen mode (a chapter's audio or its timing): fetched into a temporary file on a
 * worker thread, then moved to its path; its listeners hear the end or the error.
 */
public class TwsDownload extends Download {
    /**
     * Copy-on-write, so listeners can be added while the worker thread iterates over them.
     */
    public final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean running;
    /**
     * Volatile because cancel() writes it on one thread while the read loop checks it on the
     * worker.
     */
    public volatile boolean canceled;

    public void addDownloadListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
        HttpChannel.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    private void fetch() {
        File tmp = new File(mDownloadInfo.mTmpFilePath);
        HttpURLConnection connection = null;
        try {
            FILE.createDir(tmp.getParent());
            connection = (HttpURLConnection) new java.net.URL(mDownloadInfo.mDownloadURL).openConnection();
            connection.setConnectTimeout(HttpChannel.TIMEOUT);
            connection.setReadTimeout(HttpChannel.TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            // Holds -1 when the server sends no length.
            mDownloadInfo.fileTotalSize = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked before every 8 KB read, so a cancelled download stops within
                // one chunk.
                for (int n; !canceled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    mDownloadInfo.fileCurrSize += n;
                }
            }
            if (canceled) {
                // Deletes the partial file and returns silently, since cancel() has already told
                // the listeners.
                tmp.delete();
                return;
            }
            File target = new File(mDownloadInfo.filePathName);
            // Removes an old copy first so the rename is not blocked by an existing target.
            target.delete();
            if (!tmp.renameTo(target)) {
                throw new java.io.IOException("can't move " + tmp + " to " + target);
            }
            running = false;
            for (DownloadListener listener : listeners) {
                listener.onFinish();
            }
        } catch (Exception e) {
            LOG.E("TWS", "download failed: " + e);
            // Any failure, including a non-200 response, discards the partial file before the
            // listeners hear the error.
            tmp.delete();
            onError();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Fails the download: its listeners hear the error. */
    public void onError() {
        running = false;
        for (DownloadListener listener : listeners) {
            // Listeners receive the download URL as the error message, not the exception.
            listener.onError(mDownloadInfo.mDownloadURL);
        }
    }

    public void cancel() {
        canceled = true;
        running = false;
        for (DownloadListener listener : listeners) {
            listener.onCancel();
        }
    }

    public static class Builder {
        private final TwsDownload download = new TwsDownload();

        public Builder setUrl(String url) {
            download.mDownloadUrl = url;
            download.mDownloadInfo.mDownloadURL = url;
            return this;
        }

        public Builder setFilePathName(String filePathName) {
            download.mDownloadInfo.filePathName = filePathName;
            // The partial file sits beside the target, e.g. x.audio is written as x.audio.tmp.
            download.mDownloadInfo.mTmpFilePath = filePathName == null ? null : filePathName + ".tmp";
            return this;
        }

        public Builder setListener(DownloadListener listener) {
            if (listener != null) {
                download.addDownloadListener(listener);
            }
            return this;
        }

        public TwsDownload build() {
            return download;
        }
    }
}
