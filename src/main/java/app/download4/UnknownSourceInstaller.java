/*
 * Serializes installs of finished downloads through one shared instance working on the main
 * thread. install either starts an install at once or, when the app is in the background, stores
 * the download id in pendingIds. processNext takes one id at a time and re-arms flushRunnable, so
 * the next id follows after a delay. A listener registered in the constructor drains the queue
 * when the app returns to the foreground, spaced from lastInstallTime by a configurable interval.
 * installing and lastAttemptTime, set by installInternal, decide whether a new request may bypass
 * the queue or must wait.
 */
package app.download4;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.download2.DownloadComponentManager;
import app.download.log.DownloadLogger;
import app.download.service.ServiceHub;
import app.settings.DownloadSettings;
import com.ss.android.socialbase.appdownloader.view.JumpUnknownSourceActivity;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;
import java.util.Queue;

public class UnknownSourceInstaller {

    public static class SingletonHolder {
        public static final UnknownSourceInstaller INSTANCE = new UnknownSourceInstaller();

        public static UnknownSourceInstaller getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    public static UnknownSourceInstaller getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Held softly so the activity can be reclaimed; takeActivity reads it once and clears it.
     */
    public SoftReference<JumpUnknownSourceActivity> activityRef;
    public long lastAttemptTime;
    public final Queue<Integer> pendingIds = new ArrayDeque<>();
    public boolean installing = false;
    public Handler handler = new Handler(Looper.getMainLooper());
    public long lastInstallTime;
    public Runnable flushRunnable = new Runnable() {
        public void run() {
            processNext();
        }
    };

    private UnknownSourceInstaller() {
        ServiceHub.getInstance().registerAppStateListener(new ServiceHub.AppStateListener() {
            @Override
            public void onForeground() {
                if(pendingIds.isEmpty()) {
                    return;
                }
                // Default 120000 ms. For example, if the last install was 50000 ms ago, a flush is
                // scheduled in 70000 ms; if it was 130000 ms ago, processNext runs at once and
                // lastInstallTime is reset.
                long interval = DownloadSettings.getEmpty().getLong("install_on_resume_install_interval",
                        120000L);
                long cost = System.currentTimeMillis() - lastInstallTime;
                if (cost < interval) {
                    // Handler.hasCallbacks exists only from Q onward, so older releases post
                    // without that check and may hold more than one pending flush.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                            || !handler.hasCallbacks(flushRunnable)) {
                        handler.postDelayed(flushRunnable, interval - cost);
                    }
                } else {
                    lastInstallTime = System.currentTimeMillis();
                    processNext();
                }
            }

            @Override
            public void onBackground() {

            }
        });
    }

    /**
     * 处理下一个
     */
    private void processNext() {
        // From Q onward nothing is taken from the queue while the app is in the background, so ids
        // wait for the foreground callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !ServiceHub.getInstance().isAppForeground()) {
            return;
        }
        final Integer pendingId;
        synchronized (pendingIds) {
            pendingId = pendingIds.poll();
        }
        handler.removeCallbacks(flushRunnable);
        if (pendingId != null) {
            final Context context = DownloadComponentManager.getAppContext();
            // installInternal runs on the main thread; when processNext is called from another
            // thread, the call is posted to the main handler.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        installInternal(context, pendingId, false);
                    }
                });
            } else {
                installInternal(context, pendingId, false);
            }
            // Re-arms the flush so the queue drains one id about every 20000 ms until poll returns
            // null, which clears installing.
            handler.postDelayed(flushRunnable, 20000L);
        } else {
            installing = false;
        }
    }

    public void onDownloadFinished(DownloadInfo di, String path) {
        if (di == null || TextUtils.isEmpty(path)) {
            return;
        }
        processNext();
    }

    /**
     * 是否是最后一次安装后1秒进来的
     */
    private boolean isRecentAttempt() {
        return System.currentTimeMillis() - lastAttemptTime < 1000L;
    }

    /**
     * Returns the stored activity at most once, or null if none was set or it was reclaimed.
     */
    public JumpUnknownSourceActivity takeActivity() {
        SoftReference<JumpUnknownSourceActivity> ref = activityRef;
        JumpUnknownSourceActivity act = ref == null ? null : ref.get();
        activityRef = null;
        return act;
    }

    private int installInternal(Context context, int downloadId, boolean force) {
        // Only state 1 marks an install as running, but lastAttemptTime is updated for every
        // outcome, which opens the one-second window that isRecentAttempt checks.
        int state = AppInstaller.startInstall(context, downloadId, force);
        if (state == 1) {
            installing = true;
        }
        lastAttemptTime = System.currentTimeMillis();
        return state;
    }


    /**
     * 立即安装，或加入待安装队列
     */
    public int install(final Context context, final int downloadId, final boolean force) {
        if (force) {
            return installInternal(context, downloadId, force);
        }
        // Within a second of the previous attempt, the call is retried after 1000 ms and reports 1
        // at once.
        if (isRecentAttempt()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    install(context, downloadId, force);
                }
            }, 1000L);
            return 1;
        }
        if (ServiceHub.getInstance().isAppForeground()) {
            DownloadLogger.d("leaves", "on Foreground");
            return installInternal(context, downloadId, force);
        }
        if (InstallGuard.shouldSkipInstall()) {
            return 1;
        }
        // Below Q, with nothing queued and no install running, the request goes straight through
        // instead of waiting.
        boolean enableAnotherQueue = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
        boolean silentInstall = pendingIds.isEmpty() && !installing && enableAnotherQueue;
        if (silentInstall) {
            return installInternal(context, downloadId, force);
        }
        int maxQueueSize = DownloadSettings.getEmpty().getInt("install_queue_size", 3);
        synchronized (pendingIds) {
            // Trims from the head while the size exceeds the limit, so with the default of 3 a
            // queue of five keeps its newest three and can reach four after the offer below.
            while (pendingIds.size() > maxQueueSize) {
                pendingIds.poll();
            }
        }
        if (enableAnotherQueue) {
            handler.removeCallbacks(flushRunnable);
            // The timeout comes from this download's own settings, 20000 ms by default, and
            // replaces any flush already pending.
            long timeOut = DownloadSettings.get(downloadId).getLong("install_queue_timeout", 20000L);
            handler.postDelayed(flushRunnable, timeOut);
        }
        synchronized (pendingIds) {
            // An id already queued is not added again, and 1 is still returned.
            if (!pendingIds.contains(downloadId)) {
                pendingIds.offer(downloadId);
            }
            return 1;
        }
    }

    public void setActivity(JumpUnknownSourceActivity activity) {
        activityRef = new SoftReference<JumpUnknownSourceActivity>(activity);
    }

}
