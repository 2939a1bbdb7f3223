/*
 * Keeps a process-wide registry of BaseNotifyTask objects keyed by notification id, and forwards
 * notify and cancel requests to DownloadNotificationService as intents. Tasks enter through
 * addTask and leave through removeTask or cancelAndRemove. Posts with status 4 are throttled per
 * id to one per cooldown window. On pause, a flagged download's status is set to 3 and saved, and
 * its notification is then cancelled if it counts as notifiable.
 */
package download.notify;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;
import app.download2.DownloadDao;
import app.download.log.DownloadLogger;

public class NotifyManager {
   public static final Object instanceLock = new Object();
   /**
    * Volatile lets the double-checked locking in getInstance publish a fully built instance to
    * other threads.
    */
   public static volatile NotifyManager instance;
   public final SparseArray<BaseNotifyTask> tasks;
   /**
    * Last status-4 post time per id, guarded by its own monitor.
    */
   public final Map<Integer, Long> lastNotifyTimes = new HashMap<>();
   public final Set<String> seenKeys = new HashSet<>();
   public final long cooldownMillis = 1000L;

   public NotifyManager() {
      this.tasks = new SparseArray<>();
   }

   public static NotifyManager getInstance() {
      if (instance == null) {
         synchronized(NotifyManager.class) {
            if (instance == null) {
               instance = new NotifyManager();
            }
         }
      }

      return instance;
   }

   public static boolean isTerminalStatus(int status) {
      return status == 1 || status == 3;
   }

   public static boolean isNotifiable(DownloadInfo info) {
      // Requires the info's o000OO0o flag and a status of 1 or 3.
      return info.o000OO0o() && isTerminalStatus(info.o000000O());
   }

   public void cancelAndRemove(int notificationId) {
      // The registry entry is dropped first; id 0 is skipped for cancelling, and removeTask
      // returns null for it anyway.
      this.removeTask(notificationId);
      if (notificationId != 0) {
         NotifyManager.getInstance().cancelNotification(notificationId);
      }
   }

   public void cancelNotification(int notificationId) {
      Context context = DownloadComponentManager.getAppContext();
      if (context != null && notificationId != 0) {
         try {
            Intent intent = new Intent(context, DownloadNotificationService.class);
            intent.setAction("android.ss.intent.action.DOWNLOAD_NOTIFICATION_CANCEL");
            intent.putExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA_ID", notificationId);
            context.startService(intent);
         } catch (Throwable e) {
            e.printStackTrace();
         }

      }
   }

   public void onDownloadPaused(int downloadId) {
      DownloadInfo info = DownloadManagerProxy.getInstance(DownloadComponentManager.getAppContext()).getDownloadInfo(downloadId);
      if (info != null) {
         // Order matters: saving sets status 3 whenever the flag is on, so notifyIfNeeded then
         // sees a terminal status and cancels. With the flag off, nothing is saved and the
         // notification is cancelled only if the status was already 1 or 3.
         savePausedInfo(info);
         notifyIfNeeded(info);
      }
   }

   public void postNotification(int notificationId, int status, Notification notification) {
      Context context = DownloadComponentManager.getAppContext();
      if (context != null && notificationId != 0 && notification != null) {
         if (status == 4) {
            synchronized(this.lastNotifyTimes) {
               Long lastTime = this.lastNotifyTimes.get(notificationId);
               long currentTime = System.currentTimeMillis();
               // For the same id, a post at 0 ms passes, one at 600 ms is dropped without updating
               // the stored time, and one at 1200 ms passes. Math.abs also blocks posts when the
               // clock moves backwards by less than the window.
               if (lastTime != null && Math.abs(currentTime - lastTime) < this.cooldownMillis) {
                  return;
               }

               this.lastNotifyTimes.put(notificationId, currentTime);
            }
         }

         try {
            Intent intent = new Intent(context, DownloadNotificationService.class);
            intent.setAction("android.ss.intent.action.DOWNLOAD_NOTIFICATION_NOTIFY");
            intent.putExtra("DOWNLOAD_NOTIFICATION_EXTRA_STATUS", status);
            intent.putExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA_ID", notificationId);
            intent.putExtra("DOWNLOAD_NOTIFICATION_BUNDLE_EXTRA", notification);
            context.startService(intent);
         } catch (Throwable e) {
            e.printStackTrace();
         }

      }
   }

   public void savePausedInfo(DownloadInfo info) {
      DownloadDao cacheStore = DownloadComponentManager.getCacheStore();
      if (cacheStore != null) {
         // Only flagged downloads are rewritten; an SQLiteException is printed, and other
         // exceptions reach the caller.
         if (info.o000OO0o()) {
            info.o00OO0oO(3);

            try {
               cacheStore.updateDownloadInfo(info);
            } catch (SQLiteException e) {
               e.printStackTrace();
            }

         }
      }
   }

   public SparseArray<BaseNotifyTask> getTaskMap() {
      // Returns the live array; the lock covers only the return, so callers iterating it must hold
      // the same monitor.
      synchronized(this.tasks) {
         return this.tasks;
      }
   }

   public void addTask(BaseNotifyTask task) {
      if (task != null) {
         synchronized(this.tasks) {
            // A task with an existing id replaces the earlier one; id 0 can be stored but is never
            // found by getTask or removeTask.
            this.tasks.put(task.getNotificationId(), task);
         }
      }
   }

   public void notifyIfNeeded(DownloadInfo info) {
      if (isNotifiable(info)) {
         this.cancelAndRemove(info.o00Ooo());
      }
   }

   public BaseNotifyTask removeTask(int notificationId) {
      if (notificationId == 0) {
         return null;
      } else {
         synchronized(this.tasks) {
            BaseNotifyTask task = this.tasks.get(notificationId);
            if (task != null) {
               this.tasks.remove(notificationId);
               DownloadLogger.debug("removeNotificationId " + notificationId);
            }

            return task;
         }
      }
   }

   public BaseNotifyTask getTask(int notificationId) {
      if (notificationId == 0) {
         return null;
      } else {
         synchronized(this.tasks) {
            return this.tasks.get(notificationId);
         }
      }
   }
}
