package download.util;

import android.util.SparseArray;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import setupBrightnessWindow.DownloadConfigListener;

/**
 * Hands a status code to a group of listeners as the matching callback.
 */
public class ListenerNotifier {
    /**
     * A group that may not be told (notify false) hears nothing. A listener that throws does not
     * keep the others from hearing.
     */
    public static void dispatch(int status, SparseArray<DownloadConfigListener> listeners, boolean notify,
                                DownloadInfo info, BaseException e) {
        if (!notify || listeners == null || info == null) {
            return;
        }
        // A copy, so that a listener may remove itself while being told.
        SparseArray<DownloadConfigListener> copy;
        synchronized (listeners) {
            copy = listeners.clone();
        }
        for (int i = 0; i < copy.size(); i++) {
            DownloadConfigListener listener = copy.valueAt(i);
            if (listener == null) {
                continue;
            }
            try {
                dispatch(status, listener, info, e);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private static void dispatch(int status, DownloadConfigListener listener, DownloadInfo info, BaseException e) {
        switch (status) {
            case 1:
                listener.onPrepare(info);
                break;
            case 2:
                listener.onStart(info);
                break;
            case 3:
                listener.onFirstStart(info);
                break;
            case 4:
                listener.onProgress(info);
                break;
            case 5:
            case 7:
            case -7:
                listener.onRetry(info, e);
                break;
            case 8:
                listener.onWait(info);
                break;
            case 9:
            case 10:
                listener.onError(info, e);
                break;
            case -1:
                listener.onFailure(info, e);
                break;
            case -2:
                listener.onPause(info);
                break;
            case -3:
                listener.onSuccess(info);
                break;
            case -4:
                listener.onCancel(info);
                break;
            default:
                break;
        }
    }
}
