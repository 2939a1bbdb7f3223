/*
 * Base state for one download notification: its id, file name, byte progress, status and update
 * count, with subclasses building the notification in onStatusUpdate. Status changes go through
 * updateStatus, which fires the hook only when the value actually changes unless forced.
 * markCompleted sets status 4 and always fires it. showNotification hands a built notification to
 * NotifyManager with this id and the current status.
 */
package download.notify;

import android.app.Notification;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

public abstract class BaseNotifyTask {
   public long createTime;
   public boolean notifyEnabled;
   public Notification notification;
   public long downloadedBytes;
   public long totalBytes;
   public int status = 0;
   public int notificationId;
   public String fileName;
   public int updateCount;

   public BaseNotifyTask(int id, String name) {
      this.notificationId = id;
      this.fileName = name;
   }

   public void setNotifyEnabled(boolean enabled) {
      this.notifyEnabled = enabled;
   }

   public int getNotificationId() {
      return this.notificationId;
   }

   public void setStatus(int state, BaseException baseEx, boolean flag) {
      this.updateStatus(state, baseEx, flag, false);
   }

   /**
    * The last flag forces the hook even without a change. With status 2, updateStatus(2, e, f,
    * false) does nothing, while passing true calls onStatusUpdate.
    */
   public void updateStatus(int state, BaseException baseEx, boolean flag, boolean flag2) {
      if (flag2 || this.status != state) {
         this.status = state;
         this.onStatusUpdate(baseEx, flag);
      }
   }

   public void setDownloadedBytes(long downloaded) {
      this.downloadedBytes = downloaded;
   }

   public void showNotification(Notification notification) {
      // Id 0 means no notification, so nothing is posted.
      if (this.notificationId != 0 && notification != null) {
         NotifyManager.getInstance().postNotification(this.notificationId, this.status, notification);
      }
   }

   public void markCompleted(long downloaded, long total) {
      this.downloadedBytes = downloaded;
      this.totalBytes = total;
      // Status 4 is the value NotifyManager throttles to one post per second for each id.
      this.status = 4;
      this.onStatusUpdate(null, false);
   }

   public void bindInfo(DownloadInfo info) {
      if (info != null) {
         // Overwrites id and name in place; a task already registered in NotifyManager stays under
         // its old key.
         this.notificationId = info.o00Ooo();
         this.fileName = info.o0000o();
      }
   }

   public long getDownloadedBytes() {
      return this.downloadedBytes;
   }

   public void setTotalBytes(long total) {
      this.totalBytes = total;
   }

   public long getTotalBytes() {
      return this.totalBytes;
   }

   public int getStatus() {
      return this.status;
   }

   public String getFileName() {
      return this.fileName;
   }

   public long getCreateTime() {
      // The time is stamped lazily on the first call, not at construction.
      if (this.createTime == 0L) {
         this.createTime = System.currentTimeMillis();
      }

      return this.createTime;
   }

   public synchronized void incrementUpdateCount() {
      ++this.updateCount;
   }

   public boolean isNotifyEnabled() {
      return this.notifyEnabled;
   }

   public int getUpdateCount() {
      return this.updateCount;
   }

   public abstract void onStatusUpdate(BaseException baseEx, boolean flag);
}
