/*
 * Keeps the long connection up from a looping worker thread. runLoop reconnects when the socket is
 * down or the network type is invalid. After each failure it schedules another attempt through a
 * delayed MSG_RECONNECT message, with a random delay that grows with the failure count. A
 * successful connect resets both counters, starts SocketThreadManager, arms the heartbeat and
 * queues a login. The heartbeat is a single delayed MSG_HEARTBEAT message that is re-armed after
 * every successful write, so any outgoing packet pushes the next heartbeat back.
 */
package app.conn;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.push.PushCallback;
import app.push.SafePushCallback;

import app.message.OutgoingMessages;
import app.protocol.OutgoingPacket;

import mcs.util.Logger2;

/**
 * 判断长连接是否可用，如果不可用则按一定频率重建长连接
 */
public class ConnectionKeeper extends LoopWorker {
    /**
     * Caps the multiplier for the reconnect delay, not the number of attempts; retries keep being
     * scheduled after the cap is reached.
     */
    public static final int MAX_RETRY_COUNT = 3;
    public List<PushCallback> listeners = new ArrayList<PushCallback>();
    /**
     * Counts connect attempts that failed in a row and is cleared on success; retryCount is this
     * value capped at MAX_RETRY_COUNT.
     */
    public int failCount = 0;
    public int retryCount = 0;
    public NocketConnection socketClient = NocketConnection.getInstance();
    public static final String logTag = ConnectionKeeper.class.getSimpleName();
    public Random random = new Random();
    public static final int MSG_RECONNECT = 9526;
    public static final int MSG_HEARTBEAT = 9527;

    public ConnectionKeeper(String name) {
        super(name);
    }

    /**
     * Writes only when both the socket and the server session report connected; otherwise the
     * packet is dropped without any callback.
     */
    private void sendInternal(OutgoingPacket packet) {
        if (NocketConnection.getInstance().isSocketConnected() && NocketConnection.getInstance().isConnected()) {
            try {
                NocketConnection.getInstance().writePacket(packet);
                // Re-arming after each write means a heartbeat goes out only after a full period
                // with no other packet.
                scheduleHeartbeat();
            } catch (Exception e) {
                e.printStackTrace();
                // The error callback is posted rather than called, so it runs on the handler
                // thread after this send returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SocketThreadManager.getInstance().onSendDataPkgError();
                    }
                });
            }
        }
    }

    public static void sendMessage(ConnectionKeeper keeper, OutgoingPacket message) {
        keeper.sendInternal(message);
    }

    /**
     * Posts onReset to every listener; scheduleReconnect calls it each time a retry is queued, not
     * only after a reconnect succeeds.
     */
    private void notifyReconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (PushCallback loop : listeners) {
                    loop.onReset();
                }
            }
        });
    }

    public void addListener(PushCallback loop) {
        SafePushCallback callback = new SafePushCallback(loop);
        this.listeners.add(callback);
        // The same wrapper is registered with the connection, so both hold one callback object per
        // listener.
        this.socketClient.addListener(callback);
    }

    @Override
    public void runLoop() {
        // Does nothing while the socket is connected and the network type is valid.
        if (!this.socketClient.isSocketConnected() || !ConnectivityTracker.getInstance().isNetTypeValid()) {
            Logger2.log(logTag + "auto connect running now >>>>>>>>> ");
            // A delegate net type of -1 counts as a failure without trying to connect.
            if (NetworkProxy.getInstance().getNetType() != -1 && ConnectivityTracker.getInstance().isNetTypeValid()) {
                try {
                    this.socketClient.connect(handler);
                    this.failCount = 0;
                    this.retryCount = 0;
                    Logger2.log(logTag + "connect success");
                    SocketThreadManager.getInstance().start();
                    scheduleHeartbeat();
                    sendUserLogin();
                } catch (Throwable e) {
                    e.printStackTrace();
                    this.failCount++;
                    Logger2.log(logTag + "connect is failed");
                }
            } else {
                this.failCount++;
            }
            // Example: failCount 2 gives retryCount 2, and failCount 5 is capped to 3.
            if (this.failCount >= MAX_RETRY_COUNT) {
                this.retryCount = MAX_RETRY_COUNT;
            } else {
                this.retryCount = this.failCount;
            }
            int delay = this.retryCount;
            if (delay > 0) {
                // offset is 20 to 59 seconds, so retryCount 2 waits 40 to 118 s and the cap of 3
                // waits 60 to 177 s. After a success retryCount is 0 and no retry is queued.
                long offset = 20 + random.nextInt(40);
                scheduleReconnect(delay * offset * 1000);
            }
            Logger2.log(logTag + "auto connect running end >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_RECONNECT:
                runLoop();
                break;
            case MSG_HEARTBEAT:
                sendInternal(new OutgoingMessages.Heartbeat());
                break;
        }
    }

    @Override
    public synchronized void stop() {
        // Removes any pending heartbeat before the base class stops.
        cancelHeartbeat();
        super.stop();
    }

    public void sendAsync(final OutgoingPacket packet) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                sendMessage(ConnectionKeeper.this, packet);
            }
        });
    }

    public void cancelHeartbeat() {
        if (handler != null) {
            handler.removeMessages(MSG_HEARTBEAT);
        }
    }

    public void scheduleHeartbeat() {
        // Clearing first keeps at most one heartbeat pending.
        cancelHeartbeat();
        if (handler != null && NocketConnection.getInstance().isSocketConnected() &&
            NocketConnection.getInstance().isConnected()) {
            // The period is read from config in seconds, default 180, which gives 180000 ms.
            long interval = ConfigManager.getInstance().getLong("key_nocket_heart_beat_period", 180L) * 1000L;
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, interval);
        }
    }

    public void scheduleReconnect(long delay) {
        // Listeners get onReset before the retry is queued, and any earlier pending retry is
        // replaced.
        notifyReconnected();
        handler.removeMessages(MSG_RECONNECT);
        handler.sendEmptyMessageDelayed(MSG_RECONNECT, delay);
    }

    public void sendUserLogin() {
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String userName = NetworkProxy.getInstance().getUserName();
                    // No login is sent when no user name is available.
                    if (!TextUtils.isEmpty(userName)) {
                        OutgoingMessages.Login login = new OutgoingMessages.Login(userName);
                        sendMessage(ConnectionKeeper.this, login);
                    }
                }
            });

        }

    }
}
