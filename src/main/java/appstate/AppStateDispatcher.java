package appstate;

/**
 * Keeps whether the app is in the foreground, as the activity tracker reports it.
 */
public class AppStateDispatcher {
    public static final AppStateDispatcher instance = new AppStateDispatcher();
    public volatile boolean foreground;

    public static AppStateDispatcher getInstance() {
        return instance;
    }

    public void onForeground() {
        foreground = true;
        app.download.service.ServiceHub.getInstance().onAppStateChanged(true);
    }

    public void onBackground() {
        foreground = false;
        app.download.service.ServiceHub.getInstance().onAppStateChanged(false);
    }
}
