/*
 * Builder-style interface for an ad's download button: the setters return a ChapDownloadRequest so
 * set-up calls can be chained. The default methods only forward to the abstract ones and add no
 * state or checks.
 */
package app.download.ui;

import android.content.Context;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadCallback;
import app.ad.DownloadListener;
import app.callback.BooleanCallback;
import app.callback.DownloadLauncher;

/**
 * One ad's download button as DownloadTaskCache drives it (DownloadController). startLoad,
 * setModelIdAndLoad, setItemListener and getModelId are the cache's names for onBind, setModelId,
 * setItemListenerAlias and getUnbindTime.
 */
public interface ChapDownloadRequest {
    void onBind();

    ChapDownloadRequest bindContext(Context context);

    long getUnbindTime();

    void onUnbindCleanup();

    boolean isBound();

    boolean onUnbind(int id);

    void onDownloadCancel(boolean cacheOnly);

    ChapDownloadRequest setItemListenerAlias(int id, DownloadCallback listener);

    ChapDownloadRequest setButtonListener(BooleanCallback listener);

    ChapDownloadRequest setDownloadConfigAlias(AdSettings downloadConfig);

    ChapDownloadRequest setDownloadModelAlias(AdModel downloadModel);

    ChapDownloadRequest setDownloadListener(DownloadLauncher listener);

    ChapDownloadRequest setEventListener(DownloadListener eventConfig);

    ChapDownloadRequest setModelId(long modelId);

    void handleDownload(int type);

    default ChapDownloadRequest setItemListener(int id, DownloadCallback listener) {
        return setItemListenerAlias(id, listener);
    }

    default void startLoad() {
        onBind();
    }

    default ChapDownloadRequest setModelIdAndLoad(long modelId) {
        // setModelIdAndLoad only sets the id and does not call onBind, so loading still needs a
        // separate startLoad or onBind.
        return setModelId(modelId);
    }

    default long getModelId() {
        // Whatever an implementation returns as its unbind time is what the cache reads as the
        // model id, so changing one changes the other.
        return getUnbindTime();
    }
}
