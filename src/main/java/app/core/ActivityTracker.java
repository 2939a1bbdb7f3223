/*
 * Tracks the app's live activities and whether any of them is visible, using one set of activity
 * lifecycle callbacks registered on the Application. The callbacks push and pop activities on a
 * shared stack and count started activities, turning the count's edges into onForeground and
 * onBackground calls on a listener. monitorForeground supplies the listener that resumes or pauses
 * app services, the push connection and timers, and arms lowMemoryTask on entering background.
 * register installs callbacks only once, so whichever call reaches it first decides the listener.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.nocket.service.NocketService;

import java.util.Stack;

import app.alarm.AlarmLooper;
import app.conn.NocketPushAgent;

import appflags.AppFlags;

public class ActivityTracker {
    public static ActivityTracker instance;
    /**
     * Number of activities between onStart and onStop; foreground begins when it rises to 1 and
     * background when it falls to 0 or below.
     */
    public int startedCount = 0;
    public boolean registered = false;
    /**
     * Trims the image loader's memory and stops the push agent; onBackground posts it with an
     * 8-second delay and onForeground removes it, so returning within that window cancels it.
     */
    public Runnable lowMemoryTask = new Runnable() {
        @Override
        public void run() {
            if (VolleyLoader.getInstance().getImageLoader() != null) {
                VolleyLoader.getInstance().getImageLoader().onLowMemory();
            }
            try {
                NocketPushAgent pushAgent = NocketPushAgent.getInstance();
                pushAgent.stopPush();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    };
    /**
     * Activities in creation order; an entry leaves only when its activity is destroyed, not when
     * it stops.
     */
    public Stack<Activity> activities = new Stack<>();

    public static ActivityTracker getInstance() {
        ActivityTracker tracker = instance;
        if (tracker == null) {
            synchronized (ActivityTracker.class) {
                return instance = new ActivityTracker();
            }
        }
        return tracker;
    }

    public void register(Application application, AppLifecycleListener lifecycleListener) {
        // Later calls return here, so a listener passed after the first registration is never
        // attached.
        if (registered) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                try {
                    activities.add(activity);
                } catch (Throwable e) {
                    return;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                try {
                    activities.remove(activity);
                } catch (Throwable e) {
                    return;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Example: A starts (1, foreground), B starts (2), A stops (1), B stops (0,
                // background). Moving between activities keeps the count at 1 or more, so no
                // background event fires.
                startedCount += 1;
                if (startedCount == 1) {
                    lifecycleListener.onForeground();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount -= 1;
                if (startedCount <= 0) {
                    lifecycleListener.onBackground();
                }
            }
        });
        registered = true;
    }

    /**
     * Returns the live stack itself, so callers see later lifecycle changes.
     */
    public Stack<Activity> getActivities() {
        return activities;
    }

    public void monitorForeground(Application application) {
        register(application, new AppLifecycleListener() {
            @Override
            public void onForeground() {
                APP.sIsFontground = true;
                AppFlags.enteredForeground = true;
                // Before app initialization only the foreground flags are set.
                if (APP.isInited()) {
                    // Cancels a lowMemoryTask still pending from a recent background transition.
                    IreaderApplication.getInstance().getHandler().removeCallbacks(lowMemoryTask);
                    appstate.AppStateDispatcher.getInstance().onForeground();
                    if (AlarmLooper.hasInstance()) {
                        AlarmLooper.getInstance().start();
                    }
                    APP.resumeWebViewTimers();
                    // The push service starts only when the stored switch is on, defaulting to on
                    // when the key is missing; a failing startService is logged so foreground
                    // entry still completes.
                    if (SPHelperTemp.getInstance().getBoolean("nocket_switch", true)) {
                        Intent intent = new Intent(APP.getAppContext(), NocketService.class);
                        intent.putExtra("do_command", 1);
                        intent.putExtra("username", Account.getInstance().getUserName());
                        intent.putExtra("nocket_switch", true);
                        try {
                            APP.getAppContext().startService(intent);
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            }

            @Override
            public void onBackground() {
                APP.sIsFontground = false;
                if (APP.isInited()) {
                    appstate.AppStateDispatcher.getInstance().onBackground();
                    if (AlarmLooper.hasInstance()) {
                        AlarmLooper.getInstance().stop();
                    }
                    APP.pauseWebViewTimers();
                    IreaderApplication.getInstance().getHandler().postDelayed(lowMemoryTask, 8000L);
                    BEvent.onApplicationBackgroud();
                }
                // Written on every background transition, even before app initialization.
                SPHelper.getInstance().setLong("sp_key_timestamp_show_audio_cover", System.currentTimeMillis());
            }
        });
    }
}
