/*
 * One-method contract whose arguments are all marked nullable, so implementations must cope with a
 * missing context, model, listener, settings or string.
 */
package app.callback;

import android.content.Context;
import android.support.annotation.Nullable;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;

public interface DownloadStarter {
    void startDownload(@Nullable Context context, @Nullable AdModel adModel, @Nullable DownloadListener downloadListener, @Nullable AdSettings adSettings, @Nullable String str, int i);
}
