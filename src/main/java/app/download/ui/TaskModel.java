package app.download.ui;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;

/**
 * What the chain knows of one ad's download: the ad, its event config and its download settings.
 * TaskParams is the same under the controller's names (model, eventConfig).
 */
public class TaskModel {
    public long id;
    public AdModel ad;
    public AdModel model;
    public DownloadListener config;
    public DownloadListener eventConfig;
    public AdSettings extraInfo;

    public TaskModel(long id, AdModel ad, AdSettings settings, DownloadListener config) {
        this.id = id;
        this.ad = ad;
        this.model = ad;
        this.config = config;
        this.eventConfig = config;
        this.extraInfo = settings;
    }

    /** Valid when the ad, its event config and its settings are all known. */
    public boolean isValid() {
        return ad != null && config != null && extraInfo != null;
    }

    public boolean isInvalid() {
        return !isValid();
    }
}
