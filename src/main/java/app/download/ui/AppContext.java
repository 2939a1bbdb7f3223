package app.download.ui;

import android.util.Log;

/**
 * The download chain's shared registry; getInstance() reports the chain's exceptions.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public void reportException(Throwable throwable, String where) {
        Log.e("AppContext", where, throwable);
    }
}
