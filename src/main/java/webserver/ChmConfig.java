/*
 * Serves an open book's content over HTTP on the loopback address. One lazily created instance
 * holds the current handler and port; start binds the ServerSocket once, and a daemon thread
 * accepts connections and answers each on its own thread. answer reads the request line and
 * headers, takes the path and an optional byte range, and passes them to the handler, or writes
 * not-found when no open handler is set. setHandler can swap the book while the server runs,
 * because each request reads the handler when it is answered.
 */
package webserver;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The local web server of an open book (a ServerSocket on 127.0.0.1): it hands each request's path
 * and Range to the current handler, which writes the reply.
 */
public class ChmConfig {
    private static ChmConfig sInstance;

    private ResourceStreamHandler handler;
    private int port;
    private ServerSocket server;

    public static synchronized ChmConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ChmConfig();
        }
        return sInstance;
    }

    /** The book that answers from now on, and the port to listen on (0: a free one). */
    public synchronized void setHandler(ResourceStreamHandler handler, int port) {
        this.handler = handler;
        this.port = port;
    }

    /** Starts listening, once; false when the port can't be had. */
    public synchronized boolean start() {
        // Repeated calls keep the first socket; a port set afterwards only affects getBaseUrl
        // before a start.
        if (server != null) {
            return true;
        }
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            LOG.e(e);
            return false;
        }
        final ServerSocket listening = server;
        Thread thread = new Thread("ChmConfig") {
            @Override
            public void run() {
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        new Thread("ChmConfig-request") {
                            @Override
                            public void run() {
                                answer(socket);
                            }
                        }.start();
                    } catch (IOException e) {
                        // accept throws once the socket is closed or fails, and that ends the
                        // accept loop for good.
                        return;
                    }
                }
            }
        };
        // Daemon, so the accept loop alone doesn't keep the process's JVM running.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public synchronized boolean isStarted() {
        return server != null;
    }

    public synchronized String getBaseUrl() {
        // After start this is the bound port, for example the system's choice when 0 was set;
        // before start it is the configured one.
        return "http://127.0.0.1:" + (server != null ? server.getLocalPort() : port);
    }

    private void answer(Socket socket) {
        // Try-with-resources closes the socket after the reply, so each connection carries one
        // request.
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            int begin = -1;
            int end = -1;
            String header;
            while ((header = in.readLine()) != null && header.length() > 0) {
                String lower = header.toLowerCase();
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String[] range = lower.substring(lower.indexOf("bytes=") + 6).trim().split("-", 2);
                    // "bytes=100-199" gives begin 100 and end 200 (exclusive), and "bytes=100-"
                    // gives end Integer.MAX_VALUE. A suffix such as "bytes=-500" leaves begin at
                    // -1, so it is served as no range. A non-number throws NumberFormatException,
                    // which the catch below logs.
                    begin = range[0].trim().length() > 0 ? Integer.parseInt(range[0].trim()) : -1;
                    end = range.length > 1 && range[1].trim().length() > 0 ? Integer.parseInt(range[1].trim()) + 1 : Integer.MAX_VALUE;
                }
            }
            // A missing request line, when the client closes at once, falls back to path "/".
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            OutputStream out = s.getOutputStream();
            // Read once, so the open check and the serve call use the same handler even if
            // setHandler runs meanwhile.
            ResourceStreamHandler current = handler;
            if (current == null || !current.isOpen()) {
                ChmStreamUtil.writeNotFound(out, path);
            } else if (begin >= 0 && current.supportsRange()) {
                current.serve(out, path, begin, end);
            } else {
                current.serve(out, path, -1, -1);
            }
            // Skips the flush when the handler has already closed the socket, since flushing a
            // closed socket throws.
            if (!s.isClosed()) {
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            LOG.e(e);
        }
    }
}
