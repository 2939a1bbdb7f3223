package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the socket push's server, which can't be had here; StandInServer starts it and
 * answers its HTTP part (/api/id/device, /api/route/hash). A plain socket server on 127.0.0.1 with
 * the push's packets (2-byte length, type, subtype, body): it sends the meta, reads the device's
 * authorize, sends the device's messages not yet acked and the end of the offline ones, then
 * records acks, heartbeats and logins, and sends at once what a run or test adds for a connected
 * device. The held messages are in push.json: {"device id": [message, ...]}, each message as
 * {id, type, job_id, tag, title, content, create_ts, expire_ts}.
 */
public class PushServer {
    public static final long HEARTBEAT_SECONDS = 180;

    public final StandInServer http;
    public ServerSocket socket;
    public final AtomicLong nextDeviceId = new AtomicLong(1000);
    /** Device ids handed out. */
    public final Set<Long> devices = ConcurrentHashMap.newKeySet();
    /** Ids of the messages acked, by device. */
    public final Map<Long, List<Long>> acks = new ConcurrentHashMap<>();
    /** Messages added while running, by device. */
    public final Map<Long, List<JSONObject>> added = new ConcurrentHashMap<>();
    /** User names that logged in, by device. */
    public final Map<Long, String> logins = new ConcurrentHashMap<>();
    public final Map<Long, Integer> heartbeats = new ConcurrentHashMap<>();
    /** The open connection of each authorized device. */
    public final Map<Long, DataOutputStream> connections = new ConcurrentHashMap<>();

    public PushServer(StandInServer http) {
        this.http = http;
    }

    public void start() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread serve = new Thread(() -> serve(client), "stand-in-push");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "stand-in-push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
            for (DataOutputStream out : connections.values()) {
                out.close();
            }
        } catch (IOException e) {
            // already closed
        }
        connections.clear();
    }

    public void reset() {
        devices.clear();
        acks.clear();
        added.clear();
        logins.clear();
        heartbeats.clear();
    }

    public long newDevice() {
        long id = nextDeviceId.incrementAndGet();
        devices.add(id);
        return id;
    }

    public boolean isKnown(long device) throws IOException, JSONException {
        return devices.contains(device) || held().has(String.valueOf(device));
    }

    /** Holds the message for the device, and sends it now when the device is connected. */
    public void add(long device, JSONObject message) throws IOException {
        added.computeIfAbsent(device, k -> new CopyOnWriteArrayList<>()).add(message);
        DataOutputStream out = connections.get(device);
        if (out != null) {
            send(out, 3, message(message));
        }
    }

    public List<Long> acked(long device) {
        return acks.getOrDefault(device, new ArrayList<>());
    }

    private JSONObject held() throws IOException, JSONException {
        java.io.File file = new java.io.File(http.dir, "push.json");
        return file.isFile() ? new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private List<JSONObject> unacked(long device) throws IOException, JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray stored = held().optJSONArray(String.valueOf(device));
        for (int i = 0; stored != null && i < stored.length(); i++) {
            list.add(stored.getJSONObject(i));
        }
        list.addAll(added.getOrDefault(device, new ArrayList<>()));
        list.removeIf(m -> acked(device).contains(m.optLong("id")));
        return list;
    }

    private void serve(Socket client) {
        long device = 0;
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            ByteArrayOutputStream meta = new ByteArrayOutputStream();
            new DataOutputStream(meta).writeLong(HEARTBEAT_SECONDS);
            send(out, 2, meta.toByteArray());
            while (true) {
                int length = in.readUnsignedShort();
                byte[] packet = new byte[length];
                in.readFully(packet);
                DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(packet, 2, length - 2));
                switch (packet[0]) {
                    case 1: {
                        body.readShort();
                        readString(body);
                        device = body.readLong();
                        if (!isKnown(device)) {
                            ByteArrayOutputStream error = new ByteArrayOutputStream();
                            DataOutputStream e = new DataOutputStream(error);
                            e.writeShort(1);
                            writeString(e, "device id illegal");
                            send(out, 1, error.toByteArray());
                            return;
                        }
                        synchronized (out) {
                            for (JSONObject message : unacked(device)) {
                                send(out, 3, message(message));
                            }
                            send(out, 4, new byte[0]);
                            connections.put(device, out);
                        }
                        break;
                    }
                    case 2:
                        heartbeats.merge(device, 1, Integer::sum);
                        break;
                    case 3: {
                        readString(body);
                        int count = body.readShort();
                        for (int i = 0; i < count; i++) {
                            body.readLong();
                            acks.computeIfAbsent(device, k -> new CopyOnWriteArrayList<>()).add(body.readLong());
                            readString(body);
                        }
                        break;
                    }
                    case 4:
                        logins.put(device, readString(body));
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException | JSONException closed) {
            // the device went away
        } finally {
            connections.remove(device);
        }
    }

    /** A message's body as the app's PushMessage reads it (content not compressed). */
    private static byte[] message(JSONObject m) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(m.optLong("id"));
        out.writeByte(m.optInt("type"));
        out.writeLong(m.optLong("job_id"));
        writeString(out, m.optString("tag"));
        writeString(out, m.optString("title"));
        out.writeBoolean(false);
        writeString(out, m.optString("content"));
        out.writeLong(m.optLong("create_ts"));
        out.writeLong(m.optLong("expire_ts"));
        return bytes.toByteArray();
    }

    private static void send(DataOutputStream out, int type, byte[] body) throws IOException {
        synchronized (out) {
            out.writeShort(body.length + 2);
            out.writeByte(type);
            out.writeByte(0);
            out.write(body);
            out.flush();
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }
}
