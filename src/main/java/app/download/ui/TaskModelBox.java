/*
 * Keeps, per ad id, the ad model, its download settings and its event listener in three concurrent
 * maps, plus a fourth map of download actions, all inside one shared singleton. getTaskParams
 * bundles the three parts for one id. createAction turns a download record back into an action:
 * first by matching a kept action's getTaskId against info.o00Ooo(), then by matching the record's
 * url against each model's download url, keeping what it builds.
 */
package app.download.ui;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.ad.AdModel;
import app.ad.AdSettings;
import app.ad.DownloadListener;
import app.download.action.DownloadAction;

/**
 * The ads the buttons show, by id, with their settings and event configs, and the download action
 * kept for each (by ad id and by download id).
 */
public class TaskModelBox {
    private static final TaskModelBox INSTANCE = new TaskModelBox();
    private final Map<Long, AdModel> models = new ConcurrentHashMap<>();
    private final Map<Long, AdSettings> settings = new ConcurrentHashMap<>();
    private final Map<Long, DownloadListener> eventConfigs = new ConcurrentHashMap<>();
    private final Map<Long, DownloadAction> actions = new ConcurrentHashMap<>();

    public static TaskModelBox getInstance() {
        return INSTANCE;
    }

    public void putModel(AdModel model) {
        if (model != null) {
            models.put(model.getId(), model);
        }
    }

    public AdModel getModel(long id) {
        return models.get(id);
    }

    /**
     * Leaves the actions map alone, so an action built for this ad stays after its model is
     * removed.
     */
    public void removeModel(long id) {
        models.remove(id);
        settings.remove(id);
        eventConfigs.remove(id);
    }

    public void bindDownloadConfig(long id, AdSettings config) {
        if (config != null) {
            settings.put(id, config);
        }
    }

    public void bindEventConfig(long id, DownloadListener config) {
        if (config != null) {
            eventConfigs.put(id, config);
        }
    }

    /**
     * Never null: for an unknown id each of the three parts is null.
     */
    public TaskParams getTaskParams(long id) {
        return new TaskParams(id, models.get(id), settings.get(id), eventConfigs.get(id));
    }

    public DownloadAction getAction(long id) {
        return actions.get(id);
    }

    public void addAction(DownloadAction action) {
        if (action != null) {
            actions.put(action.adId, action);
        }
    }

    /** The action of this download: the one kept for it, else one made from its ad's model. */
    public DownloadAction createAction(DownloadInfo info) {
        if (info == null) {
            return null;
        }
        // Both loops are linear scans; when several entries match, the one returned follows the
        // map's iteration order, which ConcurrentHashMap does not fix.
        for (DownloadAction action : actions.values()) {
            if (action.getTaskId() == info.o00Ooo()) {
                return action;
            }
        }
        for (AdModel model : models.values()) {
            // A record whose url is null matches no model.
            if (info.o0000ooO() != null && info.o0000ooO().equals(model.getDownloadUrl())) {
                DownloadAction action = new DownloadAction(model, settings.get(model.getId()), eventConfigs.get(model.getId()), info.o00Ooo());
                // Kept through addAction under the action's adId, replacing any action already
                // kept under that key.
                addAction(action);
                return action;
            }
        }
        return null;
    }
}
