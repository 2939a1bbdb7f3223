/*
 * Adapts an InputStream to the Reader interface one byte at a time: each read call pulls a single
 * byte from the stream, stores its value as a char and reports one char read. A CharsetDecoder set
 * to replace bad input is built at construction and reset and dropped on close, along with closing
 * the stream.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * 只支持逐字符读取：每次只从流中读一个字节放到cbuf[off]，返回读到的字符数
 */
public class DecodingReader  extends Reader {

    public InputStream stream;
    public CharsetDecoder  decoder;

    public DecodingReader(InputStream stream) {
        this(stream, Charset.defaultCharset()) ;
    }

    @Override
    public void close() throws IOException {
        synchronized (this.lock)
        {
            if (this.decoder != null) {
                this.decoder.reset();
            }
            this.decoder = null;
            if (this.stream != null)
            {
                this.stream.close();
                this.stream = null;
            }
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Only cbuf[off] is filled, whatever len is, and 1 is returned, so each char equals
        // exactly one consumed byte (0–255); -1 at end of stream is passed through.
        int value = stream.read();
        if (value == -1) {
            return -1;
        }
        cbuf[off] = (char) value;
        return 1;
    }

    public DecodingReader(InputStream stream, Charset charset)
    {
        // The stream doubles as the lock object that close synchronizes on.
        super(stream);
        this.stream = stream;
        this.decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }
}
