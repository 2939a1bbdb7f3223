package app.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.core.ActivityTracker;
import app.download.handler.DownloadTaskCache;
import app.download.ui.DownloadController;
import app.download.ui.TaskParams;

/**
 * Shows an ad's app info dialog over the activity in front and holds the download it asks about;
 * the dialog's download click starts it.
 */
public class ComplianceManager {
    private static final ComplianceManager INSTANCE = new ComplianceManager();
    public TaskParams held;
    public AppInfoDialog dialog;

    public static ComplianceManager getInstance() {
        return INSTANCE;
    }

    /** The dialog shows on the main thread; false when no activity is in front to show it. */
    public boolean show(final TaskParams params) {
        final Activity activity = ActivityTracker.getInstance().getActivities().isEmpty() ? null : ActivityTracker.getInstance().getActivities().peek();
        if (activity == null) {
            return false;
        }
        held = params;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog = new AppInfoDialog(activity, params.id);
                dialog.show();
            }
        });
        return true;
    }

    public void handleDetailClick(Activity activity) {
        ComplianceLogger.sendEventForAd("lp_app_dialog_detail", held == null ? 0 : held.id);
    }

    /** Starts the held ad's download through its button. */
    public void handleDownloadClick(long downloadId) {
        TaskParams params = held;
        held = null;
        if (params == null || params.model == null) {
            return;
        }
        DownloadController controller = DownloadTaskCache.getInstance().getActiveTask(params.model.getKey());
        if (controller != null) {
            controller.startDownload(false, true);
        }
    }

    /** A closed dialog drops the download it held. */
    public void onDismiss() {
        held = null;
        dialog = null;
    }
}
