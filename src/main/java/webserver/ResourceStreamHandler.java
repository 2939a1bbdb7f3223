package webserver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The open book that the local web server hands its requests to.
 */
public interface ResourceStreamHandler {
    /**
     * Writes the reply (headers and body) for the request's path; begin and end (exclusive) are
     * the asked range, both -1 for the whole resource.
     */
    boolean serve(OutputStream output, String url, int begin, int end) throws IOException;

    boolean isOpen();

    boolean supportsRange();
}
