package app.protocol;

import java.nio.ByteBuffer;

import app.message.TypedMessage;
import app.push.NetConstants;

/**
 * An incoming packet body. Numbers are big-endian; a string or byte array is an unsigned 2-byte
 * length followed by its bytes (strings in UTF-8); a boolean is one byte, non-zero for true.
 * A reader of a type without a body (such as the end of the offline messages) is this class
 * itself; the other types subclass it and read their fields in readBody().
 */
public class PacketReader implements TypedMessage {
    public int type;
    public int subtype;
    public ByteBuffer buffer;

    public PacketReader(int type) {
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * Reads the body from the buffer, which starts after the type and subtype bytes.
     */
    public void read(int subtype, ByteBuffer buffer) {
        this.subtype = subtype;
        this.buffer = buffer;
        readBody();
    }

    public void readBody() {
    }

    /**
     * Drops the buffer once the body has been read.
     */
    public void release() {
        buffer = null;
    }

    public long readLong() {
        return buffer.getLong();
    }

    public short readShort() {
        return buffer.getShort();
    }

    public byte readByte() {
        return buffer.get();
    }

    public boolean readBoolean() {
        return buffer.get() != 0;
    }

    public byte[] readBytes() {
        byte[] bytes = new byte[buffer.getShort() & 0xffff];
        buffer.get(bytes);
        return bytes;
    }

    public String readString() {
        return new String(readBytes(), NetConstants.UTF_8);
    }
}
