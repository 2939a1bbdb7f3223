package app.download.action;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;

/**
 * The record of one ad's download: its ad, settings, event config and download id, with its type
 * and start time.
 */
public class DownloadAction {
    public final AdModel model;
    public final AdSettings settings;
    public final DownloadListener eventConfig;
    public final int taskId;
    public final long adId;
    public long modelId;
    public long downloadType;
    public long startTime;

    public DownloadAction(AdModel model, AdSettings settings, DownloadListener eventConfig, int taskId) {
        this.model = model;
        this.settings = settings;
        this.eventConfig = eventConfig;
        this.taskId = taskId;
        this.adId = model == null ? 0 : model.getId();
        this.modelId = adId;
        this.downloadType = model == null ? 0 : model.getDownloadType();
    }

    public int getTaskId() {
        return taskId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(long downloadType) {
        this.downloadType = downloadType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** Whether the ad's notification click jumps to its own page. */
    public boolean isJumpEnabled() {
        return model != null && model.getExtra() != null && model.getExtra().optInt("notification_jump") == 1;
    }
}
