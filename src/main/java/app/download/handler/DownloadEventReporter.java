/*
 * Turns ad download happenings into events: each public method picks a label and, where there is
 * one, a one-key JSON extra, then send builds a DownloadEventModel under the tag embeded_ad, logs
 * a line and hands it to the task listener that AppContext holds. With no listener registered the
 * event is only logged.
 */
package app.download.handler;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

import app.callback.TaskStateListener;
import app.download.action.DownloadAction;
import app.download.event.DownloadEventModel;
import app.download.ui.AppContext;
import app.download.ui.EventParams;
import app.download.ui.TaskModel;

/**
 * The ad download events: each becomes a DownloadEventModel (tag, label, ad id, extra) handed to
 * the task listener that set-up registers, and goes into the chain's log.
 */
public class DownloadEventReporter {
    private static final DownloadEventReporter INSTANCE = new DownloadEventReporter();

    public static DownloadEventReporter getInstance() {
        return INSTANCE;
    }

    private void send(String tag, String label, long adId, JSONObject extra) {
        // The ad flag is set only for a positive id, so calls that pass 0, such as reportFinished
        // or reportReserveWifi with a null action, yield a non-ad event.
        DownloadEventModel event = new DownloadEventModel.Builder().setTag(tag).setLabel(label)
                .setAd(adId > 0).setAdId(adId).setExtJson(extra).build();
        DownloadLogger.getInstance().logMessage("event " + tag + " " + label + " " + adId);
        TaskStateListener listener = AppContext.getTaskListener();
        // Delivered through onTaskStart whatever the label; a missing listener is skipped, not an
        // error.
        if (listener != null) {
            listener.onTaskStart(event);
        }
    }

    private static JSONObject pair(String key, Object value) {
        JSONObject json = new JSONObject();
        // put throws on a null key or a non-finite number; the error is printed and an empty
        // object is returned.
        try {
            json.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void reportEvent(long adId, int type) {
        // Type 1 gives click_item; any other type, such as 2, gives click_button.
        send("embeded_ad", type == 1 ? "click_item" : "click_button", adId, null);
    }

    public void reportEvent(String tag, EventParams params) {
        send("embeded_ad", tag, params.adId, null);
    }

    public void reportEventWithExtra(String tag, JSONObject extra, EventParams params) {
        send("embeded_ad", tag, params.adId, extra);
    }

    public void reportAction(long adId, int action) {
        send("embeded_ad", "storage_deny", adId, pair("action", action));
    }

    public void reportError(long adId, BaseException e) {
        send("embeded_ad", "download_failed", adId, pair("error_code", e.getErrorCode()));
    }

    public void reportExtra(String label, JSONObject extra, TaskModel model) {
        send("embeded_ad", label, model.id, extra);
    }

    public void reportFileStatus(String label, int code, TaskModel model) {
        send("embeded_ad", label, model.id, pair("code", code));
    }

    public void reportFinished(DownloadInfo info) {
        send("embeded_ad", "download_start", 0, pair("download_id", info.o00Ooo()));
    }

    public void reportInfo(long adId, int type, DownloadInfo info) {
        // A null info reports status 0; type 4 yields the label click_status_4.
        send("embeded_ad", "click_status_" + type, adId, pair("status", info == null ? 0 : info.o0000OO0()));
    }

    public void reportReserveWifi(String label, DownloadAction action) {
        send("embeded_ad", label, action == null ? 0 : action.adId, null);
    }

    public void reportResult(long adId, boolean success, int code) {
        send("embeded_ad", success ? "open_success" : "open_fail", adId, pair("code", code));
    }

    public void reportStatus(long adId, int type) {
        // The type is appended as is, so 3 gives click_3.
        send("embeded_ad", "click_" + type, adId, null);
    }
}
