/*
 * Adds nothing to TaskModel: the id, model, settings and event listener go straight to its
 * constructor.
 */
package app.download.ui;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;

/**
 * The controller's name for TaskModel.
 */
public class TaskParams extends TaskModel {
    public TaskParams(long id, AdModel model, AdSettings settings, DownloadListener eventConfig) {
        super(id, model, settings, eventConfig);
    }
}
