package com.torbedor.nocket.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import app.conn.NetworkProxy;
import app.conn.NocketConnection;
import app.conn.NocketPushAgent;
import app.conn.SocketThreadManager;
import app.push.NetConstants;

/**
 * Hosts the socket push. Extra "do_command": 1 start, 2 restart, 3 stop; "username" (optional)
 * is the logged-in user for the socket login; "nocket_switch" false stops the push.
 * A sticky restart by the system (null intent) starts the push again.
 */
public class NocketService extends Service {
    public static final String EXTRA_COMMAND = "do_command";
    public static final String EXTRA_USER_NAME = "username";
    public static final int COMMAND_START = 1;
    public static final int COMMAND_RESTART = 2;
    public static final int COMMAND_STOP = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkProxy.getInstance().setContext(getApplicationContext());
        NetworkProxy.getInstance().setDelegate(new NocketAppHost(getApplicationContext()));
        NetworkProxy.getInstance().setListener(new NocketMessageListener(getApplicationContext()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int command = COMMAND_START;
        if (intent != null) {
            String userName = intent.getStringExtra(EXTRA_USER_NAME);
            if (!TextUtils.isEmpty(userName)) {
                NetworkProxy.getInstance().cachedUserName = userName;
            }
            command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_START);
            if (!intent.getBooleanExtra(NetConstants.SWITCH_KEY, true)) {
                command = COMMAND_STOP;
            }
        }
        switch (command) {
            case COMMAND_START:
                NocketPushAgent.getInstance().startPush();
                break;
            case COMMAND_RESTART:
                // With the keeper thread kept alive, startThread drops the connection and
                // reconnects shortly.
                SocketThreadManager.getInstance().stopThreads(false);
                NocketPushAgent.getInstance().startPush();
                break;
            case COMMAND_STOP:
                NocketConnection.getInstance().stop();
                SocketThreadManager.getInstance().stopThreads(true);
                stopSelf();
                return START_NOT_STICKY;
            default:
                break;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
