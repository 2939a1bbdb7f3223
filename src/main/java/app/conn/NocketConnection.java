/*
 * Keeps one push-server connection per process. It gets and stores a numeric device id, asks an
 * HTTP endpoint for a socket route, opens a SocketChannel and runs a fixed handshake: read a meta
 * packet, send an authorize packet, then drain offline messages until an end marker arrives. On
 * the wire each frame is a two-byte unsigned length followed by that many bytes; readPacket
 * decodes frames and writePacket builds them. Offline messages are acknowledged, filtered through
 * MessageIdHistory and handed to the registered PushCallback listeners. deviceId, channel, the
 * connected flag and the Handler given to connect are shared with the methods that use them.
 */
package app.conn;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.torbedor.nocket.core.NocketException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import app.http.HttpRequest;

import app.push.PushCallback;
import app.push.PushMessage;
import app.push.MessageIdHistory;

import app.message.TypedMessage;
import app.protocol.OutgoingPacket;
import app.message.OutgoingMessages;
import app.message.IncomingMessages;
import app.protocol.PacketReader;
import app.conn.PacketDecoder;

import mcs.util.Logger2;

import org.json.JSONObject;

/**
 * @brief socket连接实例
 *
 */
public class NocketConnection {
    public static final String SERVICE_ID = "example-push";
    /**
     * The push server's HTTP address ("host:port"): the system property "nocket.host", by default
     * the app's host setting (ireader.host), where the stand-in server on this machine answers.
     */
    public static final String HOST_PROPERTY = "nocket.host";
    /**
     * The property value is split at ':'; element 0 becomes HOST and element 1 is parsed as PORT,
     * so a value without a colon makes class initialization fail.
     */
    public static final String[] HOST_SETTING = System.getProperty(HOST_PROPERTY, System.getProperty("ireader.host", "127.0.0.1:8180")).split(":");
    /**
     * HOST and PORT are mutable statics that buildUrl reads on every HTTP call, so changing them
     * redirects later route and device-id requests.
     */
    public static String HOST = HOST_SETTING[0];
    public static int PORT = Integer.parseInt(HOST_SETTING[1]);
    public static final int PROTOCOL_VERSION = 1;

    /**
     * Key of the single field in the JSON token {"device_id": n} that saveDeviceId writes and
     * loadDeviceId reads.
     */
    public static final String DEVICE_ID_KEY = "device_id";
    /**
     * Start of the device file name; getDeviceFilePath appends the package name's hashCode, so a
     * hash of -42 gives ".nocket_device-42".
     */
    public static final String DEVICE_FILE_SUFFIX = ".nocket_device";

    // 设备型号
    public static final String DEVICE_MODEL = Build.MODEL;

    /**
     * long
     *
     * 设备ID
     */
    public long deviceId;

    /**
     * SocketChannel
     *
     * socket通道实体
     */
    public SocketChannel channel;

    /**
     * List<PushCallback>
     *
     * listener列表
     */
    public List<PushCallback> listeners = new ArrayList<PushCallback>();

    public static final String TAG = NocketConnection.class.getSimpleName();

    /**
     * 返回类名TAG
     * @return TAG
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * boolean
     *
     * 标记链接状态
     */
    public boolean connected = false;

    /**
     * Handler
     *
     * 处理器
     */
    public Handler handler = null;

    static {

        // 设置系统默认使用的IP栈，设置首选IPv4地址（即在IPv4/IPv6双栈情况下，优先使用IPv4）
        System.setProperty("java.net.preferIPv6Addresses", "false");
    }

    /**
     * Returns the eagerly built InstanceHolder.INSTANCE, whose constructor runs loadDeviceId, so
     * NetworkProxy must supply a context the first time this is called or the id stays 0.
     */
    public static NocketConnection getInstance() {
        return NocketConnection.InstanceHolder.getInstance();
    }

    /**
     *
     * 构造方法
     */
    public NocketConnection() {
        // Reads the stored token so a known device id is reused rather than fetched on the next
        // connect.
        loadDeviceId();
    }

    /**
     * 发送消息确认
     * @param messages
     */
    private void sendAck(List<PushMessage> messages) {
        // Builds three parallel arrays in message order, index i holding the job id, id and tag of
        // message i, so the ack carries one entry per message, duplicates included.
        long[] jobs = new long[messages.size()];
        long[] ids = new long[messages.size()];
        String[] tags = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            PushMessage message = messages.get(i);
            jobs[i] = message.getJobId();
            ids[i] = message.getId();
            tags[i] = message.getTag();
        }
        OutgoingMessages.AckMessage ack = new OutgoingMessages.AckMessage(SERVICE_ID, messages.size(), jobs, ids, tags);
        // Goes through postPacket, so the write happens later on the handler thread and a failure
        // there triggers a reconnect instead of throwing here.
        postPacket(ack);
    }

    /**
     * Sent synchronously with writePacket because connect must send it between reading the meta
     * packet and reading offline messages; it carries the current deviceId, so deviceId must
     * already be set.
     */
    private void authorize() {
        Logger2.info("authorize deviceId:" + deviceId);
        OutgoingMessages.AuthorizeMessage authorize = new OutgoingMessages.AuthorizeMessage(PROTOCOL_VERSION, SERVICE_ID, deviceId, NetworkProxy.getInstance().getChannelId(), NetworkProxy.getInstance().getAppVersion(), DEVICE_MODEL);
        writePacket(authorize);
    }

    private String getDeviceFilePath() {
        Context context = NetworkProxy.getInstance().getContext();
        String path = getCacheDirectory(context) + File.separator + DEVICE_FILE_SUFFIX + context.getPackageName().hashCode();
        return path;
    }

    public static String getPlatformDeviceId() {
        return NetworkProxy.getInstance().getAppKey();
    }

    /**
     * Uses the external cache when storage is mounted or not removable, otherwise the internal
     * cache. If getExternalCacheDir throws, it builds the path under external storage, or under
     * "/sdcard" if that also throws. A null result falls back to the internal cache, and a missing
     * directory is created.
     */
    private String getCacheDirectory(Context context) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            try {
                cacheDir = context.getExternalCacheDir();
            } catch (Throwable e) {
                String path;
                try {
                    path = Environment.getExternalStorageDirectory().toString();
                } catch (Throwable e1) {
                    Logger2.error(TAG, e1);
                    path = "/sdcard";
                }
                cacheDir = new File(path + "/Android/data/" + context.getPackageName() + "/cache");
            }
        } else {
            cacheDir = context.getCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getAbsolutePath();
    }

    /**
     * Tries three sources in order: the device file, the file named by the app key in the cache
     * directory, then the config entry. Returns the first non-empty text, or "" when all three are
     * empty.
     */
    private String loadToken() {
        String token = readFileText(getDeviceFilePath());
        if (TextUtils.isEmpty(token)) {
            token = readFileText(getCacheDirectory(NetworkProxy.getInstance().getContext()) + File.separator + getPlatformDeviceId());
            if (TextUtils.isEmpty(token)) {
                token = ConfigManager.getInstance().getString("key_nocket_socket_token", "");
            }
        }
        return token;
    }

    /**
     * 获取GetRoute
     * @return GetRoute
     */
    private String getRoute() {
        // Asks the server which socket address serves this device; the did parameter is "" when
        // deviceId is 0.
        JSONObject json = HttpRequest.get(buildUrl("/api/route/hash"))
                .addQueryParam("did", getDeviceIdString())
                .addQueryParam("pid", SERVICE_ID)
                .execute();
        Logger2.info("getRoute:" + json);
        // A response without "ok" true aborts with the server's reason; on success "addr" is
        // returned, and connect splits it at ':' as host and port.
        if (!json.optBoolean("ok")) {
            throw new NocketException(String.format("get route error: %s", json.optString("reason")));
        }
        return json.optString("addr");
    }

    /**
     * Parse and I/O errors are logged and leave deviceId unchanged, so a corrupt token acts like
     * no token.
     */
    private void loadDeviceId() {
        try {
            String token = loadToken();
            if (!TextUtils.isEmpty(token)) {
                JSONObject json = new JSONObject(token);
                deviceId = json.optLong(DEVICE_ID_KEY);
            }
        } catch (Exception e) {
            Logger2.error(TAG, e);
        }
    }

    /**
     * Lines are joined without separators, so the lines {"device_id": and 5} give {"device_id":5}.
     * A missing file returns "", and a read error returns whatever was read before it.
     */
    private String readFileText(String path) {
        BufferedReader br = null;
        FileReader fr = null;
        String value = "";
        File f = new File(path);
        if (f.exists()) {
            try {
                fr = new FileReader(f);
                br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    value += line;
                }
            } catch (Exception e) {
                Logger2.error(TAG, e);
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Throwable e) {
                        Logger2.error(TAG, e);
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (Throwable e2) {
                        Logger2.error(TAG, e2);
                    }
                }
            }
        }
        return value;
    }

    /**
     * 从服务器获取设备ID
     */
    private long fetchDeviceId() {
        // A response without device_id gives 0 from optLong, so connect stores 0 and this attempt
        // runs without an id.
        return  HttpRequest.get(buildUrl("/api/id/device")).execute().optLong("device_id");
    }

    /**
     * 读取Meta数据体
     */
    private void readMeta() {
        // Must be the first packet after the socket opens; any other type, or a null decode,
        // aborts the handshake.
        TypedMessage msg = readPacket();
        // 类型2: meta
        if (msg == null || msg.getType() != 2) {
            throw new NocketException("read meta error");
        }
        IncomingMessages.MetaResponse meta = (IncomingMessages.MetaResponse) msg;
        Logger2.info("readMeta:" + meta.getHeartbeatPeriod());
        ConfigManager.getInstance().putLong("key_nocket_heart_beat_period",
                meta.getHeartbeatPeriod(),
                180L);
    }

    /**
     * 读取离线信息
     */
    private void readOfflineMessages() {
        Logger2.info("readOffline:");
        List<PushMessage> offlines = new ArrayList<PushMessage>();
        // Loops until a type 4 packet arrives. Null decodes are skipped, types other than 1, 3 and
        // 4 are ignored, and so is a type 1 packet whose code is not 1. Reads block, so this
        // thread stays here until type 4 arrives or a read fails.
        while (true) {
            TypedMessage msg = readPacket();
            if (msg == null) {
                continue;
            }
            // 类型1: 错误, 3: 离线消息, 4: 离线消息结束
            if (msg.getType() == 1) {
                IncomingMessages.ErrorResponse resp = (IncomingMessages.ErrorResponse) msg;
                if (resp.getCode() == 1) {
                    // Clearing stores id 0 in all three places, so the next connect fetches a
                    // fresh id from the server.
                    clearDeviceId();
                    throw new NocketException("device id illegal");
                }
            }
            if (msg.getType() == 3) {
                offlines.add(((IncomingMessages.Status) msg).getMessage());
            }
            if (msg.getType() == 4) {
                break;
            }
        }
        if (!offlines.isEmpty()) {
            // Every received message is acknowledged first; only those for which
            // MessageIdHistory.record returns true are then delivered, so a repeated message is
            // acked again but not passed on.
            sendAck(offlines);
            List<PushMessage> result = new ArrayList<PushMessage>();
            for (PushMessage msg : offlines) {
                if (MessageIdHistory.getInstance().record(msg)) {
                    result.add(msg);
                }
            }
            if (!result.isEmpty()) {
                for (PushCallback l : listeners) {
                    l.onMessageBatch(result);
                }
            }
        }
        // onConnected fires for every listener even when no offline messages arrived.
        for (PushCallback l : listeners) {
            l.onConnected();
        }
    }

    /**
     * 存储nocket的设备ID，并创建文件
     */
    private void saveDeviceId() {
        try {
            JSONObject json = new JSONObject();
            // The same JSON text goes to all three stores that loadToken reads; an exception
            // before a write skips the remaining writes.
            json.put(DEVICE_ID_KEY, this.deviceId);
            // store in config
            ConfigManager.getInstance().putString("key_nocket_socket_token", json.toString());
            // store in device file
            writeFileText(getDeviceFilePath(), json.toString());
            // store in platform file
            writeFileText(getCacheDirectory(NetworkProxy.getInstance().getContext()) + File.separator + getPlatformDeviceId(), json.toString());
        } catch (Exception e) {
            Logger2.error(TAG, e);
        }
    }
    
    private String buildUrl(String api) {
        // The api path is appended right after the port, so it must begin with '/'.
        return String.format("http://%s:%s%s", HOST, PORT, api);
    }

    /**
     * Replaces the whole file contents; errors are logged, never thrown.
     */
    private void writeFileText(String path, String msg) {
        BufferedWriter bw = null;
        try {
            File f = new File(path);
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(msg);
            bw.flush();
        } catch (Exception e) {
            Logger2.error(TAG, e);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (Exception e) {
                    Logger2.error(TAG, e);
                }
            }
        }
    }

    /**
     * 关闭链接
     */
    public void stop() {
        // Clearing the flag first makes isConnected report false before the channel is closed.
        connected = false;
        close();
    }

    /**
     * 确认推送消息
     * @param msg
     */
    public void ackItem(PushMessage msg) {
        // Wraps the single message in a list so sendAck's batch path is reused.
        List<PushMessage> messages = new ArrayList<PushMessage>();
        messages.add(msg);
        sendAck(messages);
    }

    /**
     * 添加监听
     * @param listener
     */
    public void addListener(PushCallback listener) {
        listeners.add(listener);
    }

    /**
     * 清除设备ID
     */
    public void clearDeviceId() {
        // Storing 0 in all places makes both this instance and a later process fetch a new id on
        // connect.
        deviceId = 0;
        saveDeviceId();
    }

    /**
     * 关闭链接
     */
    public void close() {
        try {
            // A missing or already closed channel is skipped; the message history is saved on
            // every call, and any error is only logged.
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
            MessageIdHistory.getInstance().save();
        } catch (Throwable e1) {
            Logger2.error(TAG, e1);
        }
    }

    /**
     * 进入连接
     * @param handler 处理器
     */
    public void connect(Handler handler) {
        // Stored before the handshake so that postPacket, used by sendAck during
        // readOfflineMessages, has a handler.
        this.handler = handler;
        try {
            // Stays false unless every handshake step below succeeds.
            connected = false;
            // Id 0 means unknown, so a new one is fetched, stored and reported through setCid
            // before the route request, which sends it.
            if (this.deviceId == 0) {
                this.deviceId = fetchDeviceId();
                saveDeviceId();
                NocketPushAgent.getInstance().setCid(getDeviceIdString());
            }
            String route = getRoute();
            String[] strings = route.split(":");
            // The route is split at ':' into host and port; this blocking open returns once the
            // TCP connection is made.
            channel = SocketChannel.open(new InetSocketAddress(strings[0], Integer.parseInt(strings[1])));
            readMeta();
            authorize();
            readOfflineMessages();
            connected = true;
        } catch (Throwable e) {
            // Every failure, including a NocketException from the steps above, is rewrapped;
            // connected stays false and the channel may remain open.
            throw new NocketException("connect to comet error " + e);
        }
    }

    /**
     * 获取设备ID
     * @return 系统内部设备ID
     */
    public String getDeviceIdString() {
        long l = this.deviceId;
        // Ids of 0 or below give "", which getRoute sends as an empty did and setCid treats as
        // absent.
        return l > 0 ? String.valueOf(l) : "";
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Reports the raw socket state, which can be true during the handshake while isConnected is
     * still false.
     */
    public boolean isSocketConnected() {
        SocketChannel socketChannel = this.channel;
        return socketChannel != null && socketChannel.isConnected();
    }

    /**
     * 接收消息内容
     * @return
     */
    public PacketReader readPacket() {
        // 包头为2字节的包长度
        ByteBuffer lengthBuffer = ByteBuffer.allocate(2);
        try {
            // A read may return fewer bytes than asked, so this loops until both length bytes
            // arrive; end of stream (-1) aborts.
            while (lengthBuffer.position() < 2) {
                if (channel.read(lengthBuffer) < 0) {
                    throw new NocketException("socket closed when reading");
                }
            }
        } catch (Throwable e) {
            throw new NocketException("read socket error");
        }

        try {
            lengthBuffer.flip();
            int length = lengthBuffer.getShort();
            // The length is unsigned: bytes 0x80 0x00 give -32768 from getShort, and the mask
            // turns that into 32768, so frames up to 65535 bytes are accepted.
            length &= 0xffff;
            ByteBuffer data = ByteBuffer.allocate(length);
            // Loops until exactly length bytes are buffered; a length of 0 skips the loop and
            // decodes an empty buffer.
            while (data.position() < length) {
                if (channel.read(data) < 0) {
                    throw new NocketException("socket closed when reading");
                }
            }
            data.flip();
            PacketReader packet = PacketDecoder.decode(data);
            if (packet != null) {
                packet.release();
            }
            return packet;
        } catch (Throwable e) {
            // Every failure here, decoding errors included, surfaces as the same NocketException.
            throw new NocketException("read socket error");
        }

    }

    /**
     * Needs the handler that connect sets. The write runs on the handler's thread, and a failure
     * posts onSendDataPkgError to that same thread, which stops the connection and schedules a
     * reconnect.
     */
    public void postPacket(final OutgoingPacket packet) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    writePacket(packet);
                } catch (Exception e) {
                    Logger2.error(TAG, e);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            SocketThreadManager.getInstance().onSendDataPkgError();
                        }
                    });
                }

            }
        });

    }

    public void writePacket(OutgoingPacket packet) {
        if (!isSocketConnected()) {
            throw new NocketException("socket is not connected when write");
        }
        // The frame is a two-byte placeholder, a type byte, a subtype byte, then the body. The
        // placeholder is later overwritten with the length excluding itself: a 10-byte body ends
        // at position 14, giving length 12. A body that overflows the 65536-byte buffer throws
        // BufferOverflowException, which is not wrapped.
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        buffer.putShort((short)0);
        buffer.put(packet.type());
        buffer.put(packet.subtype());
        packet.writeBody(buffer);
        packet.prepare();
        // 回填包长度
        buffer.putShort(0, (short)(buffer.position() - 2));
        buffer.flip();
        try {
            // One write call is made; an IOException becomes a NocketException.
            this.channel.write(buffer);
            Logger2.debug("write success " + this +" getName:" + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
        } catch (IOException e) {
            throw new NocketException("write socket error");
        }

    }

    public static class InstanceHolder {
        /**
         * Built when InstanceHolder is first loaded, which happens on the first getInstance call.
         */
        public static NocketConnection INSTANCE = new NocketConnection();

        public static NocketConnection getInstance() {
            return INSTANCE;
        }
    }

}
