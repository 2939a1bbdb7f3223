/*
 * Client-to-server packets of the push protocol. Each subclass supplies its type byte through
 * type() and writes its body fields in writeFields; the order of the writes there is the order on
 * the wire, so reordering them changes the packet.
 */
package app.message;

import app.protocol.OutgoingPacket;

/**
 * The packets the client sends, by type byte (subtype 0):
 * 1 authorize, 2 heartbeat, 3 ack, 4 user login.
 */
public class OutgoingMessages {
    /**
     * These byte values are what the type() methods return, one per packet class.
     */
    public static final byte TYPE_AUTHORIZE = 1;
    public static final byte TYPE_HEARTBEAT = 2;
    public static final byte TYPE_ACK = 3;
    public static final byte TYPE_LOGIN = 4;

    /**
     * Body: protocol version (short), service id, device id (long), channel id, app version,
     * device model (strings).
     */
    public static class AuthorizeMessage extends OutgoingPacket {
        /**
         * Kept as an int but sent as a short, so values above 32767 wrap when written.
         */
        public int protocolVersion;
        public String serviceId;
        public long deviceId;
        public String channelId;
        public String appVersion;
        public String deviceModel;

        /**
         * Stores the values as given; nothing is sent until the packet is written.
         */
        public AuthorizeMessage(int protocolVersion, String serviceId, long deviceId, String channelId,
                                String appVersion, String deviceModel) {
            this.protocolVersion = protocolVersion;
            this.serviceId = serviceId;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.appVersion = appVersion;
            this.deviceModel = deviceModel;
        }

        @Override
        public byte type() {
            return TYPE_AUTHORIZE;
        }

        @Override
        protected void writeFields() {
            writeShort((short) protocolVersion);
            writeString(serviceId);
            writeLong(deviceId);
            writeString(channelId);
            writeString(appVersion);
            writeString(deviceModel);
        }
    }

    /**
     * No body.
     */
    public static class Heartbeat extends OutgoingPacket {

        @Override
        public byte type() {
            return TYPE_HEARTBEAT;
        }

        /**
         * Writes nothing; this packet carries no body fields.
         */
        @Override
        protected void writeFields() {
        }
    }

    /**
     * Body: service id (string), count (short), then per message job id (long), message id
     * (long) and tag (string).
     */
    public static class AckMessage extends OutgoingPacket {
        public String serviceId;
        /**
         * count, not the arrays' lengths, decides how many entries are written; each array needs
         * at least count elements or writeFields throws.
         */
        public int count;
        public long[] jobIds;
        public long[] ids;
        public String[] tags;

        public AckMessage(String serviceId, int count, long[] jobIds, long[] ids, String[] tags) {
            this.serviceId = serviceId;
            this.count = count;
            this.jobIds = jobIds;
            this.ids = ids;
            this.tags = tags;
        }

        @Override
        public byte type() {
            return TYPE_ACK;
        }

        @Override
        protected void writeFields() {
            writeString(serviceId);
            // The count is cast to short, so a count of 40000 would be sent as a negative number.
            writeShort((short) count);
            // Entries go out interleaved: for count 2, jobIds[0], ids[0], tags[0], then jobIds[1],
            // ids[1], tags[1].
            for (int i = 0; i < count; i++) {
                writeLong(jobIds[i]);
                writeLong(ids[i]);
                writeString(tags[i]);
            }
        }
    }

    /**
     * Body: user name (string).
     */
    public static class Login extends OutgoingPacket {
        public String userName;

        public Login(String userName) {
            this.userName = userName;
        }

        @Override
        public byte type() {
            return TYPE_LOGIN;
        }

        @Override
        protected void writeFields() {
            writeString(userName);
        }
    }
}
