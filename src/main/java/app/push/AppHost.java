/*
 * Lets the push code ask the hosting app for its Context, identity strings, push switch and
 * network type, and call it for toasts, events and threads.
 */
package app.push;

import android.content.Context;

public interface AppHost {

    boolean isPushEnabled();

    Context getContext();

    String getUserName();

    String getDeviceId();

    String getChannelId();

    String getAppVersion();

    String getAppKey();

    int getNetType();

    void loadAccount();

    void showToast(String message);

    void reportEvent(String key, String value, int code, String error_without_http);

    void registerThread(Thread thread);
}
