/*
 * Eager process-wide singleton that forwards AppHost queries to an optional delegate and
 * PushCallback events to a single listener. When the target is unset, each call does nothing or
 * returns a fallback: "", -1, false or the stored context. It also keeps StatusListeners, guarded
 * by locking on the list, to which notifyNetType sends a net type. ConnectionKeeper and
 * ConnectivityTracker read the user name, net type and context through it.
 */
package app.conn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.push.AppHost;
import app.push.PushCallback;
import app.push.PushMessage;
import app.push.StatusListener;

/**
 * 管理应用程序 App 相关信息<br />
 * 获取环境信息并设置入 NetworkProxy, 然后通过调用
 * NetworkProxy 的
 * getUserName(): 提供当前用户的user name<br />
 * getAppKey(): 提供当前 app 的Key<br />
 * notifyNetType(int):
 * 当网络状态改变时，如：wifi -> mobile 等等，通知已添加的网络状态监听器<br />
 * getContext(): 提供全局的 Context 对象的方法<br />
 */
public class NetworkProxy implements AppHost, PushCallback {

    /**
     * The static instance can hold appContext, so the lint warning about a leaked Context is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public static NetworkProxy instance = new NetworkProxy();
    /**
     * Only one push listener is kept; setListener replaces it, and events are dropped while it is
     * null.
     */
    public PushCallback listener;
    public List<StatusListener> statusListeners = new ArrayList<StatusListener>();
    public Context appContext;
    public String cachedUserName;
    public AppHost delegate;

    public static NetworkProxy getInstance() {
        return instance;
    }

    /**
     * 设置 Context 对象
     *
     * @param context
     */
    public void setContext(Context context) {
        appContext = context;
    }

    public void setListener(PushCallback listener) {
        this.listener = listener;
    }

    /**
     * 设置应用程序的环境
     *
     * @param delegate
     */
    public void setDelegate(AppHost delegate) {
        this.delegate = delegate;
    }

    @Override
    public Context getContext() {
        // A delegate's context takes precedence over the one stored by setContext.
        if (delegate != null) {
            return delegate.getContext();
        }
        return appContext;
    }

    public void removeStatusListener(StatusListener listener) {
        synchronized (statusListeners) {
            statusListeners.remove(listener);
        }
    }

    @Override
    public void onReset() {
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void onMessage(PushMessage message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
    public void onMessageBatch(List<PushMessage> messageList) {
        if (listener != null) {
            listener.onMessageBatch(messageList);
        }
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
        if (listener != null) {
            listener.onTagsUpdated(tags);
        }
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    @Override
    public void onConnected() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * 通知网络状态监听器，本地网络状态已经改变
     *
     * @param netType 网络状态
     */
    public void notifyNetType(int netType) {
        synchronized (statusListeners) {
            // Listeners are called while the list lock is held, in the order they were added.
            for (StatusListener listener : statusListeners) {
                listener.onStateChanged(netType);
            }
        }
    }

    /**
     * 添加网络状态监听器
     *
     * @param listener
     */
    public void addStatusListener(StatusListener listener) {
        synchronized (statusListeners) {
            // Null and already-present listeners are ignored, so each listener is called once per
            // notification.
            if (listener != null && !statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
        }
    }

    @Override
    public String getAppKey() {
        if (delegate != null) {
            return delegate.getAppKey();
        }
        return "";
    }

    @Override
    public String getChannelId() {
        if (delegate != null) {
            return delegate.getChannelId();
        }
        return "";
    }

    @Override
    public String getAppVersion() {
        if (delegate != null) {
            return delegate.getAppVersion();
        }
        return "";
    }

    @Override
    public int getNetType() {
        if (delegate != null) {
            return delegate.getNetType();
        }
        // Without a delegate this returns -1, which makes ConnectionKeeper count a failed attempt
        // instead of connecting.
        return -1;
    }

    @Override
    public String getDeviceId() {
        if (delegate != null) {
            return delegate.getDeviceId();
        }
        return "";
    }

    @Override
    public String getUserName() {
        // A non-empty cached name is returned without asking the delegate.
        if (!TextUtils.isEmpty(cachedUserName)) {
            return cachedUserName;
        }
        if (delegate != null) {
            // loadAccount runs on every uncached call, before the delegate's name is read.
            loadAccount();
            return delegate.getUserName();
        }
        return "";
    }

    @Override
    public void loadAccount() {
        if (delegate != null) {
            delegate.loadAccount();
        }
    }

    @Override
    public void showToast(String message) {
        if (delegate != null) {
            delegate.showToast(message);
        }
    }

    @Override
    public boolean isPushEnabled() {
        // A non-null forceOnline overrides the delegate's answer; null defers to it.
        if (forceOnline != null) {
            return forceOnline;
        }
        if (delegate != null) {
            return delegate.isPushEnabled();
        }
        return false;
    }

    /**
     * Tri-state override where null means no override.
     */
    public Boolean forceOnline;

    @Override
    public void registerThread(Thread thread) {
        if (delegate != null) {
            delegate.registerThread(thread);
        }
    }

    @Override
    public void reportEvent(String tag, String label, int value, String metadata) {
        if (delegate != null) {
            delegate.reportEvent(tag, label, value, metadata);
        }
    }
}
