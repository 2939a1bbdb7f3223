/*
 * Lazily created singleton that derives connection state from the system ConnectivityManager and
 * reports changes. refreshConnStatus prefers a connected wifi network, then the first connected
 * network typed "mobile". Failing both, it decides whether the previous connection is gone.
 * updateConnStatus and resetState write the shared fields. init does the first refresh without
 * notifying; later refreshes from onConnectionChanged call SocketThreadManager.onConnChanged when
 * the connected flag, net type or type name differs. ConnectionKeeper reads isNetTypeValid to
 * decide whether to connect.
 */
package app.conn;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Proxy;
import android.text.TextUtils;

import mcs.util.Logger2;

/**
 * 跟踪网络状态，网络状态改变后发出通知
 */
public class ConnectivityTracker {
    public static final int WIFI_NETWORK = 1;
    public static final String WIFI_TYPE_NAME = "wifi";
    public static final String MOBILE_TYPE_NAME = "mobile";
    public static final String TAG = "NetworkHelper";
    /**
     * Set only to "wifi" or "mobile"; resetState leaves it unchanged, so it keeps the last type
     * name after a disconnect.
     */
    public String netTypeName;
    public boolean connected = false;
    public boolean wifiAvailable = false;
    public String apn = null;
    public boolean proxyEnabled = false;
    public String proxyHost = null;
    public int proxyPort = 0;
    /**
     * Holds WIFI_NETWORK or -1 from computeNetType; resetState sets it back to WIFI_NETWORK.
     */
    public int netType = WIFI_NETWORK;
    public boolean initialized = false;
    public ConnectivityManager connectivityManager = null;
    public static ConnectivityTracker instance;

    private void resetState() {
        connected = false;
        wifiAvailable = false;
        apn = null;
        proxyEnabled = false;
        proxyHost = null;
        proxyPort = 0;
        netType = WIFI_NETWORK;
    }

    private void dumpLog() {
        Logger2.logInfo("[[" + "dumpLog" + "]] isConnected: " +
            connected + " connType:" + netType + " wifiAvailable:" + wifiAvailable + " apn:" + apn + " proxyHost:" +
            proxyHost + " proxyPort:" + proxyPort);
    }

    public static synchronized ConnectivityTracker getInstance() {
        if (instance == null) instance = new ConnectivityTracker();
        return instance;
    }

    private void refreshConnStatus() {
        // The manager is fetched once a context exists; until then each refresh returns early and
        // all fields keep their old values.
        if (connectivityManager == null && NetworkProxy.getInstance().getContext() != null) {
            connectivityManager = (ConnectivityManager) NetworkProxy.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (connectivityManager == null) {
            return;
        }
        // Snapshot of the previous state, compared at the end to decide whether to notify.
        boolean oldIsConnected = connected;
        int oldConnType = netType;
        String oldTypeName = netTypeName;

        NetworkInfo[] nets = null;
        NetworkInfo wifiNetInfo = null;

        // A thrown error is logged and handled as if there were no wifi info.
        try {
            wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (wifiNetInfo != null) {
            Logger2.logInfo("wifiNetInfo.getState()" + wifiNetInfo.getState());
        } else {
            Logger2.logInfo("wifiNetInfo is NULL");
        }
        if (wifiNetInfo != null && wifiNetInfo.getState() == State.CONNECTED) {
            // preference wifi
            updateConnStatus(wifiNetInfo);
        } else {
            try {
                nets = connectivityManager.getAllNetworkInfo();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // If the network list could not be read, the state is left as it was.
            if (nets != null) {
                int count = nets.length;
                boolean mobileConnected = false;
                for (int i = 0; i < count; i++) {
                    Logger2.logInfo("state:" + nets[i].getState() + " type name:" + nets[i].getTypeName() + " apn:" +
                        nets[i].getExtraInfo());
                    if (nets[i].getState() == State.CONNECTED && MOBILE_TYPE_NAME.equalsIgnoreCase(nets[i].getTypeName
                        ())) {
                        updateConnStatus(nets[i]);
                        mobileConnected = true;
                        break;
                    }
                }
                // Runs only when no mobile network is connected but a connection was last
                // recorded; from a disconnected state nothing changes.
                if (!mobileConnected && oldIsConnected) {
                    // A previous wifi connection whose wifi entry is now DISCONNECTED is cleared
                    // directly.
                    if (wifiAvailable && wifiNetInfo != null && wifiNetInfo.getState() == State.DISCONNECTED) {
                        resetState();
                    } else {
                        // 找不到原来的 apn 时也视为断开
                        boolean apnFound = false;
                        // Otherwise the saved apn is looked up. An empty apn, no matching entry,
                        // or a matching entry that is DISCONNECTED clears the state; a match in
                        // any other state keeps the old connection.
                        if (!TextUtils.isEmpty(apn)) {
                            for (int i = 0; i < count; i++) {
                                if (this.apn.equalsIgnoreCase(nets[i].getExtraInfo())) {
                                    if (nets[i].getState() == State.DISCONNECTED) {
                                        resetState();
                                    }
                                    apnFound = true;
                                    break;
                                }
                            }
                        }
                        if (!apnFound) {
                            resetState();
                        }
                    }
                }
            }
        }

        Logger2.logInfo("[[" + "refreshConnStatus" + "]] oldIsConnected = " + oldIsConnected + " isConnected = " +
            connected);
        // No notification is sent before init completes.
        if (initialized) {
            if ((oldIsConnected != connected) || (oldConnType != netType) ||
                (oldTypeName == null || netTypeName == null || !oldTypeName.equals(netTypeName))) {
                SocketThreadManager.getInstance().onConnChanged(isConnected());
            }
        }
        dumpLog();
    }

    private void updateConnStatus(NetworkInfo networkInfo) {
        Logger2.logInfo("updateConnStatus");
        if (networkInfo == null) {
            return;
        }
        // States other than CONNECTED and DISCONNECTED leave connected unchanged.
        if (networkInfo.getState() == State.CONNECTED) {
            this.connected = true;
        } else if (networkInfo.getState() == State.DISCONNECTED) {
            this.connected = false;
        }

        if (this.connected) {
            String typeName = networkInfo.getTypeName();
            if (typeName != null) {
                if (typeName.equalsIgnoreCase(WIFI_TYPE_NAME)) {
                    // resetState clears earlier mobile fields before the wifi ones are set, so apn
                    // and proxy values never carry over.
                    resetState();
                    this.wifiAvailable = true;
                    this.connected = true;
                    this.netTypeName = WIFI_TYPE_NAME;
                } else if (typeName.equalsIgnoreCase(MOBILE_TYPE_NAME)) {
                    resetState();
                    this.connected = true;
                    this.apn = networkInfo.getExtraInfo();
                    // Proxy values come from the platform defaults, and proxyEnabled is true when
                    // a default host exists.
                    this.proxyHost = Proxy.getDefaultHost();
                    this.proxyPort = Proxy.getDefaultPort();
                    this.proxyEnabled = (this.proxyHost != null);
                    this.netTypeName = MOBILE_TYPE_NAME;
                }
            }
            // For a connected type that is neither wifi nor mobile, the other fields keep their
            // earlier values and only netType is recomputed.
            this.netType = computeNetType();
        } else {
            resetState();
        }
    }

    public void init() {
        Logger2.logInfo("init");
        if (!this.initialized) {
            // initialized is set after the first refresh, so that refresh never triggers
            // onConnChanged.
            refreshConnStatus();
            this.initialized = true;
        }
    }

    /**
     * Returns WIFI_NETWORK both for wifi and for a mobile network with a non-empty apn. Example:
     * mobile with a null apn gives -1, which isNetTypeValid rejects.
     */
    public int computeNetType() {
        if (this.wifiAvailable) {
            return WIFI_NETWORK;
        } else if (null != apn && apn.length() > 0) {
            return WIFI_NETWORK;
        }
        return -1;
    }

    public String getApn() {
        return apn;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * After resetState netType is WIFI_NETWORK, so this can return true while connected is false.
     */
    public boolean isNetTypeValid() {
        return this.netType == WIFI_NETWORK;
    }

    public boolean isWifiAvailable() {
        return wifiAvailable;
    }

    /**
     * 网络连接变化时调用，刷新连接状态
     *
     * @param intent
     */
    public void onConnectionChanged(Intent intent) {
        Logger2.logInfo("onConnChage");
        // The intent is not read; the state is re-derived from the manager.
        refreshConnStatus();
    }

}
