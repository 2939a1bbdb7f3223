/*
 * Single-method contract taking an AdModel, its AdSettings and a DownloadListener.
 */
package app.callback;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;

public interface DownloadLauncher {
    void launch(AdModel adModel, AdSettings adSettings, DownloadListener downloadListener);
}
