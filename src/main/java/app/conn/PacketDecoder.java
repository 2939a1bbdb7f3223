package app.conn;

import java.nio.ByteBuffer;

import app.message.IncomingMessages;
import app.protocol.PacketReader;

/**
 * Turns one packet (without its 2-byte length) into its reader: type byte, subtype byte, then
 * the body, which is read at once.
 */
public class PacketDecoder {

    /**
     * @return null for a packet shorter than its header or of an unknown type
     */
    public static PacketReader decode(ByteBuffer data) {
        if (data.remaining() < 2) {
            return null;
        }
        int type = data.get();
        int subtype = data.get();
        PacketReader packet;
        switch (type) {
            case IncomingMessages.TYPE_ERROR:
                packet = new IncomingMessages.ErrorResponse();
                break;
            case IncomingMessages.TYPE_META:
                packet = new IncomingMessages.MetaResponse();
                break;
            case IncomingMessages.TYPE_MESSAGE:
                packet = new IncomingMessages.Status();
                break;
            case IncomingMessages.TYPE_OFFLINE_END:
                packet = new PacketReader(type);
                break;
            case IncomingMessages.TYPE_PUSH:
                packet = new IncomingMessages.Push();
                break;
            case IncomingMessages.TYPE_RESPONSE:
                packet = new IncomingMessages.Response();
                break;
            default:
                return null;
        }
        packet.read(subtype, data);
        return packet;
    }
}
