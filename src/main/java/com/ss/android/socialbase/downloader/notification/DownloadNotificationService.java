/*
 * Android service that takes download-notification intents, handles them one at a time on a
 * background worker, and posts, delays or cancels status-bar notifications. handleIntent sends
 * each action to its path: notify intents reach doNotify directly, after a short fixed delay, or
 * through the rate limiting in postNotifyDelayed; cancel intents reach doCancel; connectivity and
 * media-removal broadcasts are passed to the download manager proxy. Static fields shared across
 * instances track two foreground slots, one for the main process and one for the independent
 * process, where -1 means the slot is off, 0 means free and any other value is the notification id
 * holding it. lastNotifyTime and nextNotifyTime carry the timing that the throttling window, read
 * from settings in onCreate, is measured against.
 */
package com.ss.android.socialbase.downloader.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

import app.download.log.DownloadLogger;

import app.download.device.DeviceInfo;

import app.download2.DownloadManager;
import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;
import app.download2.DownloadManager2;

import app.worker.DelayedWorker;

import app.settings.DownloadSettings;

import download.util.DownloadUtils;

import download.notify.NotifyManager;
import download.notify.BaseNotifyTask;

public class DownloadNotificationService extends Service {

    public static final String TAG = DownloadNotificationService.class.getSimpleName();
    /**
     * Main-process foreground slot: -1 disables it, 0 leaves it free, and any other value is the
     * id last passed to showNotification for a download that is not in the independent process.
     */
    public static int foregroundId = -1;
    public static int foregroundIndependentId = -1;
    /**
     * Set to false in doCancel when the handler has nothing pending. Once false,
     * canStartForeground refuses every foreground start, and nothing here sets it back to true.
     */
    public static boolean notificationEnabled = true;
    /**
     * When true, a notification without FLAG_ONGOING_EVENT is never promoted to foreground, and
     * doNotify cancels a foreground notification that has lost the flag.
     */
    public static boolean nonGoingNotificationForeground = false;
    /**
     * When true, non-completed notifications go through postNotifyDelayed, and a completion
     * notification is dropped if it arrives inside the window.
     */
    public static boolean notifyTooFast;
    /**
     * Minimum spacing in milliseconds between throttled notifications. onCreate keeps it within
     * 0..1200.
     */
    public static long notificationTimeWindow = 900;
    //nextNotifyTime 下一个下发通知的允许的时间点
    public static volatile long nextNotifyTime;
    //lastNotifyTime 下发最后一条通知的时间点
    //主要是为了以此时间点为基础进行频次限制
    public static volatile long lastNotifyTime;
    /**
     * Single worker thread. All intent handling and delayed notifies run here, so they run in the
     * order they were posted.
     */
    public DelayedWorker notifyThread;
    /**
     * Newest not-yet-posted notification per id while a delayed post is waiting. Every access
     * synchronizes on the array itself.
     */
    public final SparseArray<Notification> pendingNotifications = new SparseArray<>(2);

    public DownloadNotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The worker is started before any intent arrives, because handleIntent silently drops
        // work when it is null.
        initNotifyThread();
        DownloadComponentManager.initContext(this);
        final DownloadSettings downloadSettings = DownloadSettings.getEmpty();
        // Setting 1 enables the main slot, 2 the independent slot, and 3 both. The -1 check keeps
        // a slot that already holds an id from being reset to free; for example, setting 3 with
        // both slots at -1 leaves both at 0.
        int foregroundSetting = downloadSettings.getInt("download_service_foreground", 0);
        if ((foregroundSetting == 1 || foregroundSetting == 3) && foregroundId == -1) {
            foregroundId = 0;
        }
        if ((foregroundSetting == 2 || foregroundSetting == 3) && foregroundIndependentId == -1) {
            foregroundIndependentId = 0;
        }
        nonGoingNotificationForeground = downloadSettings.getBoolean("non_going_notification_foreground", false);
        notifyTooFast = downloadSettings.getBoolean("notify_too_fast", false);
        notificationTimeWindow = downloadSettings.getLong("notification_time_window", 900L);
        // Out-of-range values fall back to the default. For example, 1500 or -5 become 900, while
        // 1200 is kept.
        if (notificationTimeWindow < 0 || notificationTimeWindow > 1200) {
            notificationTimeWindow = 900;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notifyThread != null) {
            try {
                // Failures from quit are swallowed so onDestroy always completes. Nulling the
                // field makes any later handleIntent drop its work.
                notifyThread.quit();
            } catch (Throwable ignored) {
            }
            notifyThread = null;
        }
    }

    /**
     * 判断当前通知是否可以通过 startForeground() 展示。
     */
    private boolean canStartForeground(int id, Notification notification) {
        if (!notificationEnabled) {
            return false;
        }

        //如果当前id已经是foregroundId，则不需要再startForeground，后续只需要更新notification通知
        if (foregroundId == id || foregroundIndependentId == id) {
            return false;
        }

        // Both slots non-zero means each is either disabled (-1) or occupied. For example,
        // foregroundId -1 with foregroundIndependentId 0 passes this check.
        if (foregroundId != 0 && foregroundIndependentId != 0) {
            return false;
        }

        //nonGoingNotificationForeground：开启时非 ongoing 的通知不作为 foreground
        if (nonGoingNotificationForeground && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
            return false;
        }

        //非8.0 或者调用方explicit设置了通知channel
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !TextUtils.isEmpty(notification.getChannelId());
    }

    /**
     * The entry is read and removed under the lock, so a later postNotifyDelayed for the same id
     * starts a new delay instead of updating an entry that is about to be posted. Nothing is shown
     * if the entry is already gone.
     */
    private void notifyPendingNotification(final NotificationManager manager, int id) {
        Notification notification = null;
        synchronized (pendingNotifications) {
            notification = pendingNotifications.get(id);
            pendingNotifications.remove(id);
        }
        if (notification != null) {
            doNotify(manager, id, notification);
        }
    }

    private void postNotifyDelayed(final NotificationManager manager, final int id,
                                   final Notification notification) {

        synchronized (pendingNotifications) {
            // If a post for this id is already waiting, only the queued notification is replaced.
            // The running timer then shows the newest one, and no second runnable is scheduled for
            // the id.
            int index = pendingNotifications.indexOfKey(id);
            if (index >= 0 && index < pendingNotifications.size()) {
                pendingNotifications.setValueAt(index, notification);
                return;
            }
        }

        // Delay equals the window minus the time since lastNotifyTime. With a window of 900, a
        // last notify 300 ms ago gives 600; one 2000 ms ago gives a negative value, which is
        // raised to 0. A lastNotifyTime in the future makes the delay longer than the window, and
        // it is capped at 20000.
        long delayTime = notificationTimeWindow- (System.currentTimeMillis() - lastNotifyTime);
        //纠正最小值和最大值
        if (delayTime <= 0) {
            delayTime = 0;
        }
        if (delayTime > 20000) {
            delayTime = 20000;
        }
        // lastNotifyTime is moved to the scheduled moment so the next call is spaced after it.
        // With a window of 900, two calls at time t with a last notify 300 ms before get delays of
        // 600 and then 900-(t-(t+600)) = 1500, landing 900 ms apart.
        nextNotifyTime = System.currentTimeMillis() + delayTime;
        lastNotifyTime = nextNotifyTime;
        //延时时间不大于零立即下发
        if (delayTime <= 0) {
            doNotify(manager, id, notification);
        } else if (notifyThread != null) {
            synchronized (pendingNotifications) {
                pendingNotifications.put(id, notification);
            }
            notifyThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyPendingNow(DownloadNotificationService.this, manager, id);
                }
            }, delayTime);
        }
    }

    public static long getNotificationTimeWindow() {
        return notificationTimeWindow;
    }

    public static long getNextNotifyTime() {
        return nextNotifyTime;
    }

    /**
     * Static accessor used by the runnables in handleIntent.
     */
    public static DelayedWorker getNotifyThread(DownloadNotificationService service) {
        return service.notifyThread;
    }

    /**
     * A null intent or empty action is ignored. Everything else is posted to the worker so
     * onStartCommand returns at once and intents are handled in order.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (notifyThread != null) {
            notifyThread.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // An id of 0 is treated as absent, so both the notify and cancel branches skip
                    // it.
                    int id = intent.getIntExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA_ID", 0);
                    if (action.equals("android.ss.intent.action.DOWNLOAD_NOTIFICATION_NOTIFY")) {
                        Notification notification = intent.getParcelableExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA");
                        int status = intent.getIntExtra("DOWNLOAD_NOTIFICATION_EXTRA_STATUS", 0);
                        if (id != 0 && notification != null && manager != null) {
                            // Status 4 is posted only if the proxy reports the download successful
                            // and canNotifyCompleted is true. markCompletedNotified runs
                            // afterwards, so repeated completion intents are ignored. With
                            // throttling, more than one window must also have passed since
                            // nextNotifyTime; otherwise the notification is dropped, not queued.
                            if (status == 4) {
                                if(!DownloadManagerProxy.getInstance(DownloadComponentManager.getAppContext()).isDownloadSuccessful(id)){
                                    return;
                                }
                                DownloadInfo info = DownloadManagerProxy.getInstance(DownloadComponentManager.getAppContext()).getDownloadInfo(id);
                                if (isNotifyTooFast()) {
                                    if (info != null && info.canNotifyCompleted() && System.currentTimeMillis() - getNextNotifyTime() > getNotificationTimeWindow()) {
                                        notifyNow(DownloadNotificationService.this, manager, id, notification);
                                        info.markCompletedNotified();
                                    }
                                } else {
                                    if (info != null && info.canNotifyCompleted()) {
                                        notifyNow(DownloadNotificationService.this, manager, id, notification);
                                        info.markCompletedNotified();
                                    }
                                }
                            } else { //针对于非完成状态的通知流程进行判断
                                // Any status other than -2 or -3 is throttled or posted at once,
                                // depending on notifyTooFast.
                                if (status != -2 && status != -3) {
                                    if (isNotifyTooFast()) {
                                        postNotifyDelayedNow(DownloadNotificationService.this, manager, id, notification);
                                    } else {
                                        notifyNow(DownloadNotificationService.this, manager, id, notification);
                                    }
                                } else {
                                    if (isNotifyTooFast()) {
                                        postNotifyDelayedNow(DownloadNotificationService.this, manager, id, notification);
                                    } else {
                                        // Without throttling, status -2 is posted after 50 ms and
                                        // -3 after 200 ms on the worker, bypassing
                                        // pendingNotifications.
                                        if (getNotifyThread(DownloadNotificationService.this) != null) {
                                            getNotifyThread(DownloadNotificationService.this).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DownloadNotificationService.notifyNow(DownloadNotificationService.this, manager, id, notification);
                                                }
                                            }, status == -2 ? 50 : 200);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (action.equals("android.ss.intent.action.DOWNLOAD_NOTIFICATION_CANCEL")) {
                        // Cancel needs no notification extra, only a non-zero id.
                        if (id != 0) {
                            cancelNow(DownloadNotificationService.this, manager, id);
                        }

                    } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        try {
                            // Tasks are restarted only with ACCESS_NETWORK_STATE permission and a
                            // connected active network. Failed tasks are restarted first, then
                            // paused ones, filtered by "mime_type_plg" plus
                            // DeviceInfo.extraMimeType when it is non-empty.
                            if (!DownloadUtils.hasPermission(DownloadNotificationService.this, "android.permission.ACCESS_NETWORK_STATE")) {
                                return;
                            }
                            ConnectivityManager manager1 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (manager1 == null) {
                                return;
                            }
                            NetworkInfo networkInfo = manager1.getActiveNetworkInfo();
                            if (networkInfo == null) {
                                return;
                            }
                            if (!networkInfo.isConnected()) {
                                return;
                            }
                            List<String> strings = new ArrayList<>();
                            if (!TextUtils.isEmpty(DeviceInfo.extraMimeType)) {
                                strings.add(DeviceInfo.extraMimeType);
                            }
                            strings.add("mime_type_plg");
                            Context context = getApplicationContext();
                            if (context != null) {
                                DownloadManagerProxy.getInstance(context).restartAllFailedTasks(strings);
                                DownloadManagerProxy.getInstance(context).restartAllPausedTasks(strings);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equals(Intent.ACTION_MEDIA_EJECT)) {

                        try {
                            // All four media-removal actions are handed to the proxy in one call.
                            // Its exceptions are printed, not thrown.
                            DownloadManagerProxy.getInstance(DownloadNotificationService.this).handleMediaUnmounted();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    /**
     * This and the following static wrappers let runnables and callers reach the private instance
     * methods through a service reference.
     */
    public static void notifyNow(DownloadNotificationService service, NotificationManager manager, int id, Notification notification) {
        service.doNotify(manager, id, notification);
    }

    public static void cancelNow(DownloadNotificationService service, NotificationManager manager, int id) {
        service.doCancel(manager, id);
    }

    public static void notifyPendingNow(DownloadNotificationService service,
                                 NotificationManager manager, int id) {
        service.notifyPendingNotification(manager, id);
    }

    public static void postNotifyDelayedNow(DownloadNotificationService service,
                                            NotificationManager manager, int id, Notification notification) {
        service.postNotifyDelayed(manager, id, notification);
    }

    public static boolean isNotifyTooFast() {
        return notifyTooFast;
    }

    /**
     * Cancelling a foreground id frees its slot and may promote another task's notification into
     * it. Any other id is simply removed from the status bar.
     */
    private void doCancel(NotificationManager manager, int id) {
        if (foregroundId == id || foregroundIndependentId == id) {
            boolean isIndependentProcess = false;
            // Only one slot is freed, and the main slot is checked first. isIndependentProcess
            // records which slot was freed, for the search below.
            if (foregroundId == id) {
                foregroundId = 0;
            } else {
                foregroundIndependentId = 0;
                isIndependentProcess = true;
            }

            try {
                DownloadManager2 proxy = DownloadManager.getInstance().getHandlerById(id);
                // If the handler has nothing pending, notificationEnabled turns off, which
                // disables all later foreground starts and skips the promotion search below.
                if (!proxy.hasPending()) {
                    notificationEnabled = false;
                    DownloadLogger.w(TAG, "try to stopForeground when is not Foreground, id = " + id + ", isIndependentProcess = " + isIndependentProcess);
                }

                DownloadLogger.i(TAG, "doCancel, ========== stopForeground id = " + id + ", isIndependentProcess = " + isIndependentProcess);

                proxy.setGlobalFlags(false, true);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                // The status-bar entry is removed even if the handler calls above threw.
                manager.cancel(id);
            } catch (Throwable ignored) {

            }

            if (!notificationEnabled) {
                return;
            }

            try {
                SparseArray<BaseNotifyTask> map = NotifyManager.getInstance().getTaskMap();
                BaseNotifyTask task = null;
                if (map != null) {
                    // The map is scanned from the highest index down. The first enabled task is
                    // chosen whose id is not the cancelled one, holds no slot, and whose process
                    // type, independent or not, matches the slot just freed.
                    for (int i = map.size() - 1; i >= 0; i--) {
                        BaseNotifyTask mTask = map.valueAt(i);
                        if (mTask != null) {
                            int mId = mTask.getNotificationId();
                            if (mId != id && mId != foregroundId && mId != foregroundIndependentId) {
                                if (mTask.isNotifyEnabled()) {
                                    boolean isDownloadIndependent = DownloadManager.getInstance().getDownloadState(mTask.getNotificationId()) == 1 && !DownloadUtils.isIndependentProcessDisabled();
                                    // 保证上一个foreground processor的中的下载任务先被选择
                                    if (isDownloadIndependent == isIndependentProcess) {
                                        task = mTask;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // The chosen task's notification is removed, then onStatusUpdate is called with
                // null. Its independent flag here comes only from getStatus(id) == 1, without the
                // isIndependentProcessDisabled check used in the search.
                if (task != null) {
                    id = task.getNotificationId();
                    try {
                        manager.cancel(id);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    boolean isDownloadIndependent = DownloadManagerProxy.getInstance(this).getStatus(id) == 1;
                    DownloadLogger.i(TAG, "doCancel, updateNotification id = " + id);
                    task.onStatusUpdate(null, isDownloadIndependent);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                // 清除status bar和下载id对应的通知
                manager.cancel(id);
            } catch (Throwable ignored) {

            }
        }
    }

    /**
     * Tries to claim a free foreground slot for this id, then always posts the notification
     * through the manager.
     */
    private void doNotify(NotificationManager manager, int id, Notification notification) {
        if (canStartForeground(id, notification)) {
            try {
                boolean isIndependent = DownloadManager.getInstance().getDownloadState(id) == 1 && !DownloadUtils.isIndependentProcessDisabled();
                // The slot is chosen by process type. For example, an independent download with
                // foregroundIndependentId 0 starts foreground; if that slot is -1 or taken,
                // nothing happens here even though canStartForeground passed because the main slot
                // was free.
                boolean shouldStartForeground = (!isIndependent && foregroundId == 0) || (isIndependent && foregroundIndependentId == 0);

                //如果没有 foreground，先startForeground
                if (shouldStartForeground) {
                    DownloadManager2 manager2 = DownloadManager.getInstance().getHandlerById(id);
                    // The slot is recorded before showNotification, and only when the handler has
                    // started and has nothing pending. Otherwise the call is only logged.
                    if (manager2.hasStarted() && !manager2.hasPending()) {
                        DownloadLogger.i(TAG, "doNotify, startForeground, ======== id = " + id + ", isIndependentProcess = " + isIndependent);
                        if (isIndependent) {
                            foregroundIndependentId = id;
                        } else {
                            foregroundId = id;
                        }

                        manager2.showNotification(id, notification);
                    } else {
                        DownloadLogger.i(TAG, "doNotify: canStartForeground = true, but proxy can not startForeground, isIndependentProcess = " + isIndependent);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            // A foreground notification that is no longer ongoing is cancelled through doCancel,
            // which frees its slot. The notify below then reposts it as an ordinary notification.
            if ((foregroundId == id || foregroundIndependentId == id)
                    && nonGoingNotificationForeground
                    && (notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                doCancel(manager, id);
            }
        }

        try {
            long currentTime = System.currentTimeMillis();
            // lastNotifyTime only moves forward, so a future time set by postNotifyDelayed is not
            // pulled back.
            if (lastNotifyTime < currentTime) {
                lastNotifyTime = currentTime;
            }
            // Posted whether or not foreground was claimed, and notify failures are swallowed.
            manager.notify(id, notification);
        } catch (Throwable ignored) {

        }
    }

    private void initNotifyThread() {
        // The guard keeps repeated calls from starting a second worker.
        if (notifyThread == null) {
            notifyThread = new DelayedWorker("DownloaderNotifyThread");
            notifyThread.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_NOT_STICKY means the system does not recreate the service after it is killed until
        // it is started again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through started intents.
        return null;
    }
}
