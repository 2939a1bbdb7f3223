package app.download.segment;

/**
 * One buffer read from a response: its bytes and how many of them hold data (-1 at the end).
 */
public class WriteChunk {
    public final byte[] data;
    public int length;

    public WriteChunk(int size) {
        data = new byte[size];
    }
}
