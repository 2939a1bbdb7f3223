/*
 * Turns activity resumes and pauses into page events for the tracker, labelled with the activity's
 * class name.
 */
package app.config;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Posts a page event when an activity is shown and when it is left, with the time it was shown. */
public class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * One value shared by all activities: the last resume of any activity. Resumed at 10000 ms and
     * paused at 13500 ms gives a duration of 3500 ms; a pause before any resume gives 0.
     */
    public long resumeTime;

    @Override
    public void onActivityResumed(Activity activity) {
        resumeTime = System.currentTimeMillis();
        TrackerCore.postEvent(new DanmuNetworkCheck(activity.getClass().getName(), true, 0L));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        long duration = resumeTime == 0L ? 0L : System.currentTimeMillis() - resumeTime;
        TrackerCore.postEvent(new DanmuNetworkCheck(activity.getClass().getName(), false, duration));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
