package app.conn;

import android.os.Handler;

/**
 * Asks the connection keeper for a connect check now, once its thread runs.
 */
public class ConnectionManager {
    public static ConnectionManager INSTANCE = new ConnectionManager();

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is sent while the socket is up or a reconnect is already pending; a failed connect
     * check replaces this request with its own delayed one.
     */
    public void startConnection() {
        ConnectionKeeper keeper = SocketThreadManager.getInstance().getWriteThread();
        Handler handler = keeper == null ? null : keeper.getHandler();
        if (handler == null || !keeper.isAlive() || NocketConnection.getInstance().isSocketConnected()) {
            return;
        }
        if (!handler.hasMessages(ConnectionKeeper.MSG_RECONNECT)) {
            handler.sendEmptyMessage(ConnectionKeeper.MSG_RECONNECT);
        }
    }
}
