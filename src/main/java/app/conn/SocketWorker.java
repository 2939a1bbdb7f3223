/*
 * Reads packets from the long connection on its own worker thread and hands them off. runLoop
 * takes the write thread's handler from SocketThreadManager, then blocks in an endless read loop
 * that dispatches by packet type. Status packets are acknowledged and given to listeners, push
 * packets deliver tag sets, and response packets are matched to a pending request by request id.
 * Listener and response callbacks are posted to the write thread. The loop ends only through a
 * thrown error, which posts onReadDataError.
 */
package app.conn;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.http.FutureRequest;
import app.http.HttpResponse;
import app.http.ResponseCallback;

import app.push.MessageIdHistory;
import app.push.PushCallback;
import app.push.PushMessage;
import app.push.SafePushCallback;

import app.message.IncomingMessages;
import app.message.TypedMessage;

import mcs.util.Logger2;

/**
 * 从长连接读取数据包，并分发给回调和监听器
 */
public class SocketWorker extends LoopWorker {
    public static final String logTag = SocketWorker.class.getSimpleName();
    public List<PushCallback> listeners = new ArrayList<PushCallback>();
    /**
     * Pending requests and their response callbacks, keyed by request id; concurrent maps, since
     * entries are removed on the read thread.
     */
    public Map<Long, FutureRequest> sendCallbacks = new ConcurrentHashMap<Long, FutureRequest>();
    public Map<Long, ResponseCallback> recvCallbacks = new ConcurrentHashMap<Long, ResponseCallback>();
    public NocketConnection socketClient = NocketConnection.getInstance();
    public Handler writeHandler = null;

    public SocketWorker(String name) {
        super(name);
    }

    private void dispatchResponse(final IncomingMessages.Response response) {
        final long requestId = response.getRequestId();
        final HttpResponse httpResponse = new HttpResponse(response.getStatusCode(), response.getBody());
        // Both entries are removed, so a request id is handled at most once and a repeated
        // response finds nothing.
        final FutureRequest request = sendCallbacks.remove(requestId);
        ResponseCallback callback = recvCallbacks.remove(requestId);
        // A registered callback takes precedence and runs on the write thread. Without one, the
        // request gets the response directly on this read thread; with neither, the response is
        // dropped.
        if (callback != null) {
            final ResponseCallback responseCallback = callback;
            writeHandler.post(new Runnable() {
                @Override
                public void run() {
                    responseCallback.onResponse(request, httpResponse);
                }
            });
        } else if (request != null) {
            request.deliverResponse(httpResponse);
        }
    }

    private void dispatchStatus(final IncomingMessages.Status status) {
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                PushMessage message = status.getMessage();
                // The ack is sent before the record check, so a message is acknowledged even when
                // listeners are not called.
                socketClient.ackItem(message);
                // Listeners receive the message only when record returns true.
                if (MessageIdHistory.getInstance().record(message)) {
                    for (PushCallback loop : listeners) {
                        loop.onMessage(message);
                    }
                }
            }
        });
    }

    private void dispatchPush(final IncomingMessages.Push push) {
        writeHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<String> tags = push.getTags();
                for (PushCallback loop : listeners) {
                    loop.onTagsUpdated(tags);
                }
            }
        });
    }

    private void runReadLoop() {
        while (true) {
            Logger2.log(logTag + "onlineWait isConnect:" + socketClient.isSocketConnected() + " isConnectServer:" + socketClient.isConnected());
            TypedMessage obj = socketClient.readPacket();
            // A null read is skipped and reading continues.
            if (obj == null) continue;

            // Packets of any type other than 3, 5 and 6 are ignored.
            if (obj.getType() == 3) {
                IncomingMessages.Status status = (IncomingMessages.Status) obj;
                dispatchStatus(status);
            } else if (obj.getType() == 5) {
                IncomingMessages.Push push = (IncomingMessages.Push) obj;
                dispatchPush(push);
            } else if (obj.getType() == 6) {
                dispatchResponse((IncomingMessages.Response) obj);
            }
        }
    }

    public void addListener(PushCallback loop) {
        SafePushCallback callback = new SafePushCallback(loop);
        listeners.add(callback);
    }

    @Override
    public void runLoop() {
        // Must be set before reading starts, since every dispatch posts to it.
        writeHandler = SocketThreadManager.getInstance().getWriteThread().getHandler();
        try {
            runReadLoop();
        } catch (Throwable e) {
            Logger2.logError(logTag + "doSocketRun NocketException isConnect:" + socketClient.isSocketConnected(), e);
            writeHandler.post(new Runnable() {
                @Override
                public void run() {
                    SocketThreadManager.getInstance().onReadDataError();
                }
            });
        }
    }
}
