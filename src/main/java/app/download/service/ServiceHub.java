package app.download.service;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ActivityTracker;

/**
 * Tells the downloader whether the app is in the foreground, from the app's activity tracker.
 */
public class ServiceHub {
    public static final ServiceHub instance = new ServiceHub();
    public Context context;

    public static ServiceHub getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public final List<AppStateListener> appStateListeners = new CopyOnWriteArrayList<>();

    /** Told when the app comes to the foreground or leaves it. */
    public interface AppStateListener {
        void onForeground();

        void onBackground();
    }

    public void registerAppStateListener(AppStateListener listener) {
        appStateListeners.add(listener);
    }

    /** The activity tracker's report, handed on to the listeners. */
    public void onAppStateChanged(boolean foreground) {
        for (AppStateListener listener : appStateListeners) {
            if (foreground) {
                listener.onForeground();
            } else {
                listener.onBackground();
            }
        }
    }

    public boolean isAppForeground() {
        return ActivityTracker.getInstance().startedCount > 0;
    }
}
