package com.torbedor.iReader.account;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The signed-in user, kept in the app's settings. Nobody is signed in until the account code
 * stores a user.
 */
public class Account {
    public static final String KEY_USER_NAME = "account_user_name";
    public static final String KEY_SESSION = "account_session_key";
    public static final Account instance = new Account();
    public String userName = "";
    public String sessionKey = "";

    public static Account getInstance() {
        return instance;
    }

    /**
     * Loads the stored user; runs the callback, when given, once it is loaded.
     */
    public synchronized void init(Context context, Runnable onLoaded) {
        userName = SPHelper.getInstance().getString(KEY_USER_NAME, "");
        sessionKey = SPHelper.getInstance().getString(KEY_SESSION, "");
        if (onLoaded != null) {
            onLoaded.run();
        }
    }

    public String getUserName() {
        return userName;
    }

    /** The key of the data that the app keeps encoded for this user (its local order records). */
    public String getDataCodecKey() {
        return "ireader:" + userName;
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(sessionKey);
    }

    /**
     * A signed-in user accepted the privacy terms when signing in.
     */
    public boolean isPrivacyExempt() {
        return isLogin();
    }

    /** Run once each time a user signs in (the login page waits on this). */
    public static final java.util.List<Runnable> loginListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    public boolean hasAccount() {
        return !TextUtils.isEmpty(userName);
    }

    public boolean isLoggedIn() {
        return isLogin();
    }

    /**
     * Keeps the user that the sign-in gave and tells those waiting for a sign-in.
     */
    public synchronized void onLogin(String name, String session) {
        SPHelper.getInstance().setString(KEY_USER_NAME, name);
        SPHelper.getInstance().setString(KEY_SESSION, session);
        userName = name;
        sessionKey = session;
        for (Runnable listener : loginListeners) {
            loginListeners.remove(listener);
            listener.run();
        }
    }
}
