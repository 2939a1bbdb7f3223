/*
 * Starts and stops the push feature from outside the connection. startPush either stops push when
 * it is disabled or runs the in-process start sequence, while restartPush and stopPush send
 * command codes 2 and 3 to NocketService through startService. setCid reports the id as an event
 * with code 8 only when the id, app id and user name are all non-empty.
 */
package app.conn;

import android.content.Intent;
import android.text.TextUtils;

import com.torbedor.nocket.service.NocketService;

import mcs.util.Logger2;
import app.conn.ServiceHelper;

import app.conn.ConnectionManager;

public class NocketPushAgent {

    public static NocketPushAgent getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return NocketConnection.SERVICE_ID;
    }

    public void restartPush() {
        Intent intent = new Intent(NetworkProxy.getInstance().getContext(), NocketService.class);
        intent.putExtra("do_command", 2);
        NetworkProxy.getInstance().getContext().startService(intent);
        Logger2.debug("NocketPushAgent [[restartPush]] myPid:" + android.os.Process.myPid() + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
    }

    public void setCid(String cid) {
        String aid = getAppId();
        String userName = NetworkProxy.getInstance().getUserName();
        Logger2.debug("NocketPushAgent [[setCid]] aid:" + aid + " userName:" + userName + " cid:" + cid);
        if (!TextUtils.isEmpty(cid) && !TextUtils.isEmpty(aid) && !TextUtils.isEmpty(userName)) {
            NetworkProxy.getInstance().reportEvent(aid, cid, 8, userName);
        }
    }

    public void stopPush() {
        try {
            // Any failure, including a refused service start, is logged rather than thrown.
            NetworkProxy.getInstance().notifyNetType(2);
            Intent intent = new Intent(NetworkProxy.getInstance().getContext(), NocketService.class);
            intent.putExtra("do_command", 3);
            NetworkProxy.getInstance().getContext().startService(intent);
        } catch (Throwable t) {
            Logger2.error(t);
        }
    }

    public void startPush() {
        if (!NetworkProxy.getInstance().isPushEnabled()) {
            stopPush();
            return;
        }
        // Each call repeats this whole sequence; SocketThreadManager.startThread decides for
        // itself whether to start or reset its write thread.
        ServiceHelper.setServiceState(NetworkProxy.getInstance().getContext(), 1);
        NetworkProxy.getInstance().notifyNetType(1);
        ConnectivityTracker.getInstance().init();
        SocketThreadManager.getInstance().startThread();
        ConnectionManager.getInstance().startConnection();
    }

    /**
     * Created during class initialization; getInstance returns this field, which is public and not
     * final.
     */
    public static NocketPushAgent INSTANCE = new NocketPushAgent();

}
