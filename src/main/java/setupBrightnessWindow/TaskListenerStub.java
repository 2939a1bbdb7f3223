package setupBrightnessWindow;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * A download listener that is also told of completion; the binder side hands its listeners on as these.
 */
public abstract class TaskListenerStub implements DownloadConfigListener {
    public abstract void onComplete(DownloadInfo info);
}
