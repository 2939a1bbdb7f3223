/*
 * Keeps a set of download ids awaiting a restart and resumes each through the DownloadManager
 * singleton, either when its delayed post on the main-thread Handler fires or when resumeRetry
 * runs them all at once.
 */
package app.download.impl;

import android.os.Handler;
import android.os.Looper;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.LinkedHashSet;
import java.util.Set;

import app.download2.DownloadManager;
import app.settings.DownloadSettings;

/**
 * Starts failed downloads again later: each after its "retry_schedule_interval_sec" (default 60),
 * and all of them at once when another download has just connected.
 */
public class RetryScheduler {
    public static final RetryScheduler instance = new RetryScheduler();
    /**
     * Insertion-ordered and duplicate-free; every access holds its lock, since the main-thread
     * runnable and other callers both touch it.
     */
    public final Set<Integer> pending = new LinkedHashSet<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static RetryScheduler getInstance() {
        return instance;
    }

    public void scheduleRetry(DownloadInfo info) {
        if (info == null) {
            return;
        }
        final int id = info.o00Ooo();
        synchronized (pending) {
            // An id already waiting is not posted a second time.
            if (!pending.add(id)) {
                return;
            }
        }
        // Seconds times 1000L gives milliseconds as a long: the default 60 becomes 60000.
        long delay = DownloadSettings.get(id).getInt("retry_schedule_interval_sec", 60) * 1000L;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retry(id);
            }
        }, delay);
    }

    /** The network works again: every scheduled retry runs now. */
    public void resumeRetry() {
        Integer[] ids;
        synchronized (pending) {
            ids = pending.toArray(new Integer[0]);
        }
        for (Integer id : ids) {
            retry(id);
        }
    }

    public void retry(int id) {
        synchronized (pending) {
            // Only the first of the delayed post and resumeRetry to remove the id resumes it; the
            // other returns here.
            if (!pending.remove(id)) {
                return;
            }
        }
        DownloadManager.getInstance().resumeDownload(id);
    }
}
