/*
 * Stateless-looking singleton in front of TaskModelBox. Each lookup goes to the box at call time,
 * so results follow the box's current contents.
 */
package app.download.ui;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download.action.DownloadAction;

/**
 * Event parameters by ad id, and the download action of a download.
 */
public class EventParamsFactory {
    private static final EventParamsFactory INSTANCE = new EventParamsFactory();
    private volatile boolean inited;

    public static EventParamsFactory getInstance() {
        return INSTANCE;
    }

    public void init() {
        inited = true;
    }

    public EventParams getEventParams(long adId) {
        // Builds a new EventParams on each call, so labels set on one call's eventConfig do not
        // carry into the next. If the box has no model for the id, the result reports isInvalid.
        return new EventParams(adId, TaskModelBox.getInstance().getModel(adId));
    }

    public DownloadAction findAction(DownloadInfo info) {
        return TaskModelBox.getInstance().createAction(info);
    }
}
