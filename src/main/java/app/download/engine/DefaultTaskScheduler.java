/*
 * Tasks arrive through bindContext (initContext only forwards to it) and the volatile running flag
 * decides their path: while it is false they are parked in pendingTasks, and once onCreate sets it
 * they go straight to the download queue. onCreate drains the parked tasks into that queue, and
 * onDestroy only clears the flag. The DownloadService is held weakly and is reached only for
 * stopSelf and the foreground calls, each skipped when no service is bound or it has been
 * collected.
 */
package app.download.engine;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.downloader.DownloadService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.download.task.DownloadTask;
import app.download2.DownloadComponentManager;
import app.download2.DownloadServiceProxy;
import app.download2.ServiceListener;

/**
 * This process's download service: tasks handed over before the service is up wait, and are
 * started on the engine's queue once it is.
 */
public class DefaultTaskScheduler implements DownloadServiceProxy<DownloadService> {
    /**
     * Weak so this object does not keep the service alive; isBound reports whether it still
     * exists.
     */
    public WeakReference<DownloadService> service;
    public ServiceListener serviceListener;
    /**
     * Guarded by its own monitor, which both bindContext and onCreate take around running and the
     * list.
     */
    public final List<DownloadTask> pendingTasks = new ArrayList<>();
    public volatile boolean running;

    @Override
    public void bindContext(DownloadTask task) {
        if (task == null) {
            return;
        }
        // Reading running under the lock pairs with onCreate: a task parked before onCreate's
        // drain is started by that drain, and one arriving after the flag turns true goes straight
        // to the queue.
        synchronized (pendingTasks) {
            if (!running) {
                pendingTasks.add(task);
                return;
            }
        }
        DownloadComponentManager.getDownloadQueue().startTask(task);
    }

    @Override
    public void bindService(WeakReference<DownloadService> service) {
        this.service = service;
    }

    @Override
    public void setServiceListener(ServiceListener listener) {
        this.serviceListener = listener;
    }

    @Override
    public void initContext(DownloadTask task) {
        bindContext(task);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void stopSelfById(int id) {
        DownloadService s = service == null ? null : service.get();
        if (s != null) {
            s.stopSelf(id);
        }
    }

    @Override
    public void startForegroundNotify(int id, Notification notification) {
        DownloadService s = service == null ? null : service.get();
        if (s != null) {
            s.startForeground(id, notification);
        }
    }

    @Override
    public void onStartCommand(Intent intent, int flags, int startId) {
    }

    @Override
    public void stopForeground(boolean removeNotification) {
        DownloadService s = service == null ? null : service.get();
        if (s != null) {
            s.stopForeground(removeNotification);
        }
    }

    @Override
    public boolean isServiceRunning() {
        return running;
    }

    @Override
    public boolean isBound() {
        return service != null && service.get() != null;
    }

    @Override
    public void onCreate() {
        // The flag is set before the drain, so any bindContext that still parks a task does so
        // before the drain's lock is taken.
        running = true;
        List<DownloadTask> tasks;
        synchronized (pendingTasks) {
            // The tasks are copied and cleared under the lock, then started outside it, so
            // startTask never runs while pendingTasks is held.
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (DownloadTask task : tasks) {
            DownloadComponentManager.getDownloadQueue().startTask(task);
        }
    }

    @Override
    public void onDestroy() {
        // Later tasks wait in the list again until the next onCreate; tasks already started are
        // not touched here.
        running = false;
    }

    @Override
    public void onTrimMemory() {
    }
}
