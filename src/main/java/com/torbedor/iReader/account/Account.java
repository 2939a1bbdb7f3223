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
    public static final String KEY_USER_ID = "account_user_id";
    public static final String KEY_NICK = "account_nick";
    public static final String KEY_AVATAR = "account_avatar";
    public static final String KEY_PHONE = "account_phone";
    public String userName = "";
    public String sessionKey = "";
    public String userId = "";
    public String nickName = "";
    public String avatar = "";
    /** The phone bound to the account, as the login or user-info answer gave it; empty when none is. */
    public String phone = "";
    /** Told before and after the signed-in user changes (sign-in, logout). */
    public final java.util.List<IAccountChangeCallback> changeCallbacks = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static Account getInstance() {
        return instance;
    }

    /**
     * Loads the stored user; runs the callback, when given, once it is loaded.
     */
    public synchronized void init(Context context, Runnable onLoaded) {
        userName = SPHelper.getInstance().getString(KEY_USER_NAME, "");
        sessionKey = SPHelper.getInstance().getString(KEY_SESSION, "");
        userId = SPHelper.getInstance().getString(KEY_USER_ID, userName);
        nickName = SPHelper.getInstance().getString(KEY_NICK, "");
        avatar = SPHelper.getInstance().getString(KEY_AVATAR, "");
        phone = SPHelper.getInstance().getString(KEY_PHONE, "");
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
    public void onLogin(String name, String session) {
        onLogin(name, session, name, name, "");
    }

    /**
     * Keeps the user that the sign-in gave (with the id, nick and avatar the server sent), tells the
     * account listeners and those waiting for a sign-in.
     */
    public synchronized void onLogin(String name, String session, String id, String nick, String avatarUrl) {
        String old = userName;
        for (IAccountChangeCallback callback : changeCallbacks) {
            callback.onBeforeAccountChange(old, name);
        }
        SPHelper.getInstance().setString(KEY_USER_NAME, name);
        SPHelper.getInstance().setString(KEY_SESSION, session);
        userName = name;
        sessionKey = session;
        setUserInfo(id, nick, avatarUrl);
        for (IAccountChangeCallback callback : changeCallbacks) {
            callback.onAfterAccountChange(old, name);
        }
        for (Runnable listener : loginListeners) {
            loginListeners.remove(listener);
            listener.run();
        }
    }

    /** Keeps the user's id, nick and avatar as the server gave them. */
    public synchronized void setUserInfo(String id, String nick, String avatarUrl) {
        userId = id == null ? "" : id;
        nickName = nick == null ? "" : nick;
        avatar = avatarUrl == null ? "" : avatarUrl;
        SPHelper.getInstance().setString(KEY_USER_ID, userId);
        SPHelper.getInstance().setString(KEY_NICK, nickName);
        SPHelper.getInstance().setString(KEY_AVATAR, avatar);
    }

    /** Forgets the signed-in user and its session, and tells the account listeners. */
    public synchronized void logout() {
        String old = userName;
        for (IAccountChangeCallback callback : changeCallbacks) {
            callback.onBeforeAccountChange(old, "");
        }
        SPHelper.getInstance().setString(KEY_USER_NAME, "");
        SPHelper.getInstance().setString(KEY_SESSION, "");
        userName = "";
        sessionKey = "";
        setUserInfo("", "", "");
        setPhone("");
        for (IAccountChangeCallback callback : changeCallbacks) {
            callback.onAfterAccountChange(old, "");
        }
    }

    /** Keeps the phone bound to the account as the server gave it (empty: none). */
    public synchronized void setPhone(String number) {
        phone = number == null ? "" : number;
        SPHelper.getInstance().setString(KEY_PHONE, phone);
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return TextUtils.isEmpty(nickName) ? userName : nickName;
    }

    public String getUserAvatar() {
        return avatar;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    /** The stored session is one the server handed out; the server ends it (code 6 or 50000). */
    public boolean hasValidSession() {
        return !TextUtils.isEmpty(sessionKey);
    }

    public void addAccountChangeCallback(IAccountChangeCallback callback) {
        if (!changeCallbacks.contains(callback)) {
            changeCallbacks.add(callback);
        }
    }

    public void removeAccountChangeCallback(IAccountChangeCallback callback) {
        changeCallbacks.remove(callback);
    }
}
