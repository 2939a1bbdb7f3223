package app.protocol;

import java.nio.ByteBuffer;

import app.push.NetConstants;

/**
 * A packet to write to the push socket: after the 2-byte length come type(), subtype() and the
 * body, in the encoding that {@link PacketReader} reads.
 */
public abstract class OutgoingPacket {
    public ByteBuffer buffer;

    public abstract byte type();

    public byte subtype() {
        return 0;
    }

    /**
     * Writes the body at the buffer's position.
     */
    public void writeBody(ByteBuffer buffer) {
        this.buffer = buffer;
        writeFields();
    }

    protected abstract void writeFields();

    /**
     * Detaches the packet from the buffer it was written into, so that it can be written again.
     */
    public void prepare() {
        buffer = null;
    }

    public void writeLong(long value) {
        buffer.putLong(value);
    }

    public void writeShort(short value) {
        buffer.putShort(value);
    }

    public void writeByte(byte value) {
        buffer.put(value);
    }

    public void writeBoolean(boolean value) {
        buffer.put((byte) (value ? 1 : 0));
    }

    public void writeBytes(byte[] bytes) {
        if (bytes.length > 0xffff) {
            throw new IllegalArgumentException("field longer than 65535 bytes: " + bytes.length);
        }
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }

    /**
     * null is written as "".
     */
    public void writeString(String value) {
        writeBytes((value == null ? NetConstants.EMPTY_TEXT : value).getBytes(NetConstants.UTF_8));
    }
}
