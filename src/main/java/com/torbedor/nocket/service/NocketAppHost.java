package com.torbedor.nocket.service;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import app.push.AppHost;
import app.push.NetConstants;
import push2.PushHelper;

/**
 * The app's side of the socket push: its context, user, ids, version and network, and the stored
 * "nocket_switch" that turns the push on (on when unset), which both starters read as well.
 */
public class NocketAppHost implements AppHost {
    public final Context context;

    public NocketAppHost(Context context) {
        this.context = context;
    }

    @Override
    public boolean isPushEnabled() {
        return SPHelperTemp.getInstance().getBoolean(NetConstants.SWITCH_KEY, true);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getUserName() {
        return Account.getInstance().getUserName();
    }

    @Override
    public String getDeviceId() {
        return DeviceInfor.getAndroidId();
    }

    @Override
    public String getChannelId() {
        return Device.SUB_TAG_VALUE;
    }

    @Override
    public String getAppVersion() {
        return DeviceInfor.getAppVersionName(context);
    }

    @Override
    public String getAppKey() {
        return PushHelper.getUmengAppKey();
    }

    @Override
    public int getNetType() {
        return Device.getNetType();
    }

    @Override
    public void loadAccount() {
        Account.getInstance().init(context, null);
    }

    @Override
    public void showToast(String message) {
        APP.showToast(message);
    }

    /**
     * Binds the push's device id (cid) to the user on the app's server; NocketPushAgent.setCid
     * calls it with code 8 once both are known.
     */
    @Override
    public void reportEvent(String aid, String cid, int code, String userName) {
        new HttpChannel().requestUrl(URL.appendURLParam(PushHelper.buildCidBindUrl(aid, cid, code)));
    }

    /** The app keeps no list of the push's threads. */
    @Override
    public void registerThread(Thread thread) {
    }
}
