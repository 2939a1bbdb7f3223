/*
 * Contract for a proxy in front of an Android DownloadService. It mirrors the service lifecycle
 * callbacks (onCreate, onStartCommand, onBind, onTrimMemory, onDestroy) and starts or stops
 * foreground notifications. It receives the service only as a WeakReference, so the proxy does not
 * keep the service reachable.
 */
package app.download2;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.downloader.DownloadService;

import java.lang.ref.WeakReference;

import app.download.task.DownloadTask;

public interface DownloadServiceProxy<T extends DownloadService> {
    void bindContext(DownloadTask task);

    void bindService(WeakReference<T> service);

    void setServiceListener(ServiceListener listener);

    void initContext(DownloadTask task);

    IBinder onBind(Intent intent);

    void stopSelfById(int id);

    void startForegroundNotify(int id, Notification notification);

    void onStartCommand(Intent intent, int flags, int startId);

    void stopForeground(boolean stopForeground);

    boolean isServiceRunning();

    boolean isBound();

    void onCreate();

    void onDestroy();

    void onTrimMemory();
}
