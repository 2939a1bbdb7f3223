/*
 * Owns the two worker threads of the push connection: a ConnectionKeeper created in the
 * constructor and a SocketWorker created on demand by start. Each error callback and the
 * network-loss path stop NocketConnection and discard the read worker. The error callbacks and
 * network recovery then ask the keeper to reconnect after a delay. The started flag gates
 * onConnChanged, readLock and writeLock guard creating and clearing the thread fields, and
 * NetworkProxy is added as a listener on each new thread.
 */
package app.conn;

import mcs.util.Logger2;

/**
 *
 * 线程类管理
 */
public class SocketThreadManager {

    public static final String TAG = "SocketThreadManager";

    /**
     * SocketWorker
     * socket工作线程
     */
    public SocketWorker readThread = null;

    /**
     * ConnectionKeeper
     * socket保持通活的线程
     */
    public ConnectionKeeper writeThread = null;

    /**
     * Object
     * writeLock 写锁
     */
    public Object writeLock = null;

    /**
     * Object
     * readLock 读锁
     */
    public Object readLock = null;

    /**
     * boolean
     * 判断线程是否开启
     */
    public boolean started = false;

    /**
     *
     * 构造
     */
    public SocketThreadManager() {
        // The locks must exist before startWriteThread synchronizes on writeLock.
        this.readLock = new Object();
        this.writeLock = new Object();
        // Only creates the keeper; startThread is what starts it.
        startWriteThread();
    }

    public static SocketThreadManager getInstance() {
        return SocketThreadManager.InstanceHolder.getInstance();
    }

    /**
     *
     * 创建消息接收工作线程
     */
    private void startReadThread() {
        synchronized (readLock) {
            // Creates a worker only when none exists, so repeated calls reuse it until
            // stopReadThread clears the field.
            if (this.readThread == null) {
                this.readThread = new SocketWorker("socket_read_thread");
                this.readThread.addListener(NetworkProxy.getInstance());
            }
        }
    }

    /**
     *
     * 创建写线程
     */
    private void startWriteThread() {
        synchronized (writeLock) {
            if (this.writeThread == null) {
                this.writeThread = new ConnectionKeeper("socket_write_thread");
                this.writeThread.addListener(NetworkProxy.getInstance());
            }
        }
    }

    /**
     * 当前网络可用
     */
    private void onNetAvailable() {
        Logger2.debug("SocketThreadManageronNetAvailable apn:" + ConnectivityTracker.getInstance().getApn()
                + " wifi:" + ConnectivityTracker.getInstance().isWifiAvailable());
        synchronized (writeLock) {
            if (this.writeThread != null) {
                // Waits 2000 ms before reconnecting; the read worker is not started here.
                this.writeThread.scheduleReconnect(2000L);
            }
        }
    }

    /**
     * 当前网络不可用
     */
    private void onNetUnavailable() {
        Logger2.debug("SocketThreadManager[[onNetUnavailable]]");
        NocketConnection.getInstance().stop();
        // No reconnect is scheduled here; a later onConnChanged with a usable network does that.
        stopReadThread();
    }

    /**
     *
     * 发送数据包错误
     */
    public void onSendDataPkgError() {
        Logger2.debug("SocketThreadManager[[onSendDataPkgError]] initial:" + started);
        // Same recovery as onReadDataError: drop the connection and the read worker, then
        // reconnect after 2000 ms.
        NocketConnection.getInstance().stop();
        stopReadThread();
        synchronized (writeLock) {
            if (this.writeThread != null) {
                this.writeThread.scheduleReconnect(2000L);
            }
        }
    }

    /**
     *
     * 获取WriteThread线程
     */
    public ConnectionKeeper getWriteThread() {
        return this.writeThread;
    }

    /**
     *
     * 网络变更
     */
    public void onConnChanged(boolean connected) {
        Logger2.debug("SocketThreadManager[[onConnChanged]] connected:" + connected);
        // Changes that arrive before startThread or after stopThreads are ignored.
        if (!this.started) {
            return;
        }
        // The event and the tracker's net-type check must both pass; otherwise the network counts
        // as unavailable.
        if (connected && ConnectivityTracker.getInstance().isNetTypeValid()) {
            onNetAvailable();
        } else {
            onNetUnavailable();
        }
    }

    /**
     *
     * 接收数据发生错误
     */
    public void onReadDataError() {
        Logger2.debug("SocketThreadManager[[onReadDataError]] initial:" + started);
        NocketConnection.getInstance().stop();
        stopReadThread();
        synchronized (this.writeLock) {
            if (this.writeThread != null) {
                this.writeThread.scheduleReconnect(2000L);
            }
        }
    }

    public void start() {
        startReadThread();
        // A fresh worker is created after each stopReadThread, so start can be called again after
        // an error.
        this.readThread.start();
    }

    public synchronized void startThread() {
        Logger2.debug("SocketThreadManager[[startThread]] myPid:" + android.os.Process.myPid() + " getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId() + " initial:" + started);
        // When not yet started but the keeper is still alive, as after stopThreads(false), the
        // connection is torn down and a reconnect is scheduled after 200 ms. Otherwise the keeper
        // is started and the current device id is reported.
        if (!this.started) {
            Logger2.debug("SocketThreadManager[[startThread]] mWriteThread.isAlive():" + this.writeThread.isAlive());
            if (this.writeThread.isAlive()) {
                NocketConnection.getInstance().stop();
                stopReadThread();
                this.writeThread.scheduleReconnect(200L);
            } else {
                this.writeThread.start();
                NocketPushAgent.getInstance().setCid(NocketConnection.getInstance().getDeviceIdString());
            }
        }
        // Set even when already true, so later calls skip straight here.
        this.started = true;
    }

    /**
     *
     * 停止读线程
     */
    public void stopReadThread() {
        synchronized (readLock) {
            if (this.readThread != null) {
                this.readThread.shutdown();
            }
            // Cleared after shutdown so the next start builds a new worker instead of reusing a
            // stopped one.
            this.readThread = null;
        }
    }

    /**
     * 停止线程
     *
     * @param isWriterThreadStop 写线程是否停止
     */
    public void stopThreads(boolean isWriterThreadStop) {
        stopReadThread();
        // With false the keeper keeps running, and a later startThread finds it alive and
        // schedules a 200 ms reconnect.
        if (isWriterThreadStop) {
            this.writeThread.shutdown();
        }
        this.started = false;
    }

    public static class InstanceHolder {
        /**
         * Building the singleton also creates the keeper thread.
         */
        public static SocketThreadManager INSTANCE = new SocketThreadManager();

        public static SocketThreadManager getInstance() {
            return INSTANCE;
        }
    }
}
