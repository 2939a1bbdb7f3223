package app.download4;

import android.app.Activity;

/**
 * Finishes an activity unless it is already finishing.
 */
public class ActivityUtils {
    public static void safeFinish(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
