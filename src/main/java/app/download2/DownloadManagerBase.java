package app.download2;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ss.android.socialbase.downloader.constants.g;

import setupBrightnessWindow.ChunkFilterStub;
import setupBrightnessWindow.DownloadConfigListener;
import setupBrightnessWindow.ErrorHandler;

import download.status.DownloadStatus;

/**
 * The downloader's public face: look-ups and restarts, handed to the download manager that routes
 * each id to its process side.
 */
public class DownloadManagerBase {
    public DownloadManager manager() {
        return DownloadManager.getInstance();
    }

    public DownloadInfo getDownloadInfo(int downloadId) {
        return manager().getDownloadInfo(downloadId);
    }

    /** The download's status, 0 when unknown. */
    public int getStatus(int downloadId) {
        DownloadInfo info = getDownloadInfo(downloadId);
        return info == null ? 0 : info.o0000OO0();
    }

    public boolean isDownloadSuccessful(int downloadId) {
        return manager().isDownloadFinished(downloadId);
    }

    public EventCallback getEventCallback() {
        return DownloadComponentManager.getEventCallback();
    }

    /** Starts again the failed downloads of these mime types. */
    public void restartAllFailedTasks(List<String> mimeTypes) {
        manager().stopDownloads(mimeTypes);
    }

    /** Starts again the downloads of these mime types that wait for a network. */
    public void restartAllPausedTasks(List<String> mimeTypes) {
        manager().cancelDownloads(mimeTypes);
    }

    /** The storage went away: every running download is paused. */
    public void handleMediaUnmounted() {
        List<DownloadInfo> infos = manager().getAllDownloadInfos();
        if (infos == null) {
            return;
        }
        for (DownloadInfo info : infos) {
            if (info != null && DownloadStatus.isActive(info.o0000OO0())) {
                manager().pauseDownload(info.o00Ooo());
            }
        }
    }

    public void pauseDownload(int downloadId) {
        manager().pauseDownload(downloadId);
    }

    public void resumeDownload(int downloadId) {
        manager().resumeDownload(downloadId);
    }

    public void cancelDownload(int downloadId) {
        manager().cancelDownload(downloadId);
    }

    /** The download of this url into this folder. */
    public DownloadInfo queryDownloadInfo(String url, String dir) {
        return getDownloadInfo(DownloadComponentManager.resolveConnectionSwitch(url, dir));
    }

    public List<DownloadInfo> queryByUrl(String url) {
        return manager().getDownloadsByUrl(url);
    }

    public List<DownloadInfo> queryByMime(String mimeType) {
        return filterByMime(mimeType, false);
    }

    /** The downloads of this mime type that have not finished. */
    public List<DownloadInfo> queryPendingByMime(String mimeType) {
        return filterByMime(mimeType, true);
    }

    private List<DownloadInfo> filterByMime(String mimeType, boolean unfinishedOnly) {
        List<DownloadInfo> found = new ArrayList<>();
        List<DownloadInfo> infos = manager().getAllDownloadInfos();
        if (infos == null || mimeType == null) {
            return found;
        }
        for (DownloadInfo info : infos) {
            if (info != null && mimeType.equals(info.o0Oo0oo()) && (!unfinishedOnly || info.o0000OO0() != -3)) {
                found.add(info);
            }
        }
        return found;
    }

    /** Cancels every download of this url. */
    public void removeTask(String url) {
        List<DownloadInfo> infos = queryByUrl(url);
        if (infos == null) {
            return;
        }
        for (DownloadInfo info : infos) {
            cancelDownload(info.o00Ooo());
        }
    }

    public void registerListener(EventCallback listener) {
        DownloadComponentManager.setEventCallback(listener);
    }

    /** The app downloader's default folder. */
    public File getDefaultDir() {
        String dir = app.download4.DialogUtils.getDefaultDownloadDir();
        return dir == null ? null : new File(dir);
    }

    /** The listener each download's button registered, so that unbinding takes it off again. */
    public final Map<Integer, DownloadConfigListener> boundListeners = new ConcurrentHashMap<>();

    public DownloadInfo getDownloadInfoById(int downloadId) {
        return getDownloadInfo(downloadId);
    }

    /** The download of this url saved under this name. */
    public DownloadInfo getDownloadInfoByName(String url, String name) {
        List<DownloadInfo> infos = queryByUrl(url);
        if (infos != null && name != null) {
            for (DownloadInfo info : infos) {
                if (info != null && name.equals(info.o000OOo())) {
                    return info;
                }
            }
        }
        return null;
    }

    public boolean isDownloadPaused(DownloadInfo info) {
        return info != null && info.o0000OO0() == -2;
    }

    public boolean isActive(int downloadId) {
        return manager().isDownloadActive(downloadId);
    }

    /** The listener hears the download's main events; a finished or failed one is replayed. */
    public void registerListener(int downloadId, DownloadConfigListener listener) {
        boundListeners.put(downloadId, listener);
        manager().setDownloadCallback(downloadId, listener, g.MAIN, true);
    }

    public void registerListenerEx(int downloadId, DownloadConfigListener listener, boolean handleSubThread) {
        boundListeners.put(downloadId, listener);
        manager().setDownloadCallbackForced(downloadId, listener, g.MAIN, true, handleSubThread);
    }

    public void unbindDownload(int downloadId) {
        DownloadConfigListener listener = boundListeners.remove(downloadId);
        if (listener != null) {
            manager().setDownloadCallbackOnly(downloadId, listener, g.MAIN, true);
        }
    }

    public void setPauseFlag(int downloadId, boolean paused) {
        manager().setDownloadPreferred(downloadId, paused);
    }

    public void cancelTask(int downloadId) {
        cancelDownload(downloadId);
    }

    public ErrorHandler getErrorHandler(int downloadId) {
        return manager().getDownloadListener(downloadId);
    }

    public void setDownloadDao(ChunkFilterStub dao) {
        DownloadComponentManager.setDownloadDao(dao);
    }
}
