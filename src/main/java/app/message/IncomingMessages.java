package app.message;

import java.util.HashSet;
import java.util.Set;

import app.protocol.PacketReader;
import app.push.PushMessage;

/**
 * The packets the push server sends, by type byte:
 * 1 error, 2 meta (first packet after connecting), 3 a push message (offline ones during the
 * handshake, then online ones), 4 end of the offline messages (no body), 5 tag update,
 * 6 response to a request sent over the socket.
 */
public class IncomingMessages {
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_META = 2;
    public static final int TYPE_MESSAGE = 3;
    public static final int TYPE_OFFLINE_END = 4;
    public static final int TYPE_PUSH = 5;
    public static final int TYPE_RESPONSE = 6;

    /**
     * Body: code (short), reason (string). Code 1 means the device id is not accepted.
     */
    public static class ErrorResponse extends PacketReader {
        public int code;
        public String reason;

        public ErrorResponse() {
            super(TYPE_ERROR);
        }

        @Override
        public void readBody() {
            code = readShort();
            reason = readString();
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Body: heartbeat period in seconds (long).
     */
    public static class MetaResponse extends PacketReader {
        public long heartbeatPeriod;

        public MetaResponse() {
            super(TYPE_META);
        }

        @Override
        public void readBody() {
            heartbeatPeriod = readLong();
        }

        public long getHeartbeatPeriod() {
            return heartbeatPeriod;
        }
    }

    /**
     * Body: one {@link PushMessage} as PushMessage.readFrom reads it.
     */
    public static class Status extends PacketReader {
        public PushMessage message;

        public Status() {
            super(TYPE_MESSAGE);
        }

        @Override
        public void readBody() {
            message = new PushMessage();
            message.readFrom(this);
        }

        public PushMessage getMessage() {
            return message;
        }
    }

    /**
     * Body: count (short), then that many tags (string). The set replaces the device's tags.
     */
    public static class Push extends PacketReader {
        public Set<String> tags = new HashSet<String>();

        public Push() {
            super(TYPE_PUSH);
        }

        @Override
        public void readBody() {
            int count = readShort() & 0xffff;
            for (int i = 0; i < count; i++) {
                tags.add(readString());
            }
        }

        public Set<String> getTags() {
            return tags;
        }
    }

    /**
     * Body: request id (long), status code (short), body (string).
     */
    public static class Response extends PacketReader {
        public long requestId;
        public short statusCode;
        public String body;

        public Response() {
            super(TYPE_RESPONSE);
        }

        @Override
        public void readBody() {
            requestId = readLong();
            statusCode = readShort();
            body = readString();
        }

        public long getRequestId() {
            return requestId;
        }

        public short getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }
}
