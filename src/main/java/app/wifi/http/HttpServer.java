package app.wifi.http;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import app.io.DecodingReader;

/**
 * The WiFi-transfer server: accepts connections on its port, reads each request's line and headers,
 * and hands the request to the first handler that can take its address. The reader that reads the
 * head is unbuffered and stands over the very stream that getInputStream gives, so a handler may
 * read further through either.
 */
public class HttpServer {
    public final RequestHandler[] handlers = {new BookUploadHandler(), new DoActionHandler()};
    public ConnectionConfig config = new ConnectionConfig();
    public ServerSocket serverSocket;

    /** Starts listening on the port (0: any free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        stop();
        final ServerSocket socket = new ServerSocket(port);
        serverSocket = socket;
        new Thread("wifi-server") {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread("wifi-connection") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        LOG.e(e);
                    }
                }
            }
        }.start();
        return socket.getLocalPort();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOG.e(e);
            }
            serverSocket = null;
        }
    }

    public boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public void serve(Socket socket) {
        HttpConnection conn = new HttpConnection();
        try {
            socket.setSoTimeout(config.getIdleTimeout());
            conn.setSocket(socket);
            conn.setInputStream(socket.getInputStream());
            conn.setOutputStream(socket.getOutputStream());
            conn.setReader(new DecodingReader(conn.getInputStream()));
            String[] requestLine = readLine(conn.getReader()).split(" ");
            HttpHeaders headers = new HttpHeaders();
            String line;
            while (!(line = readLine(conn.getReader())).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            conn.setRequestHeaders(headers);
            String url = requestLine.length > 1 ? requestLine[1] : "";
            for (RequestHandler handler : handlers) {
                if (handler.canHandle(url)) {
                    handler.handle(url, conn);
                    return;
                }
            }
            PrintStream ps = new PrintStream(conn.getOutputStream());
            ps.print("HTTP/1.1 404 Not Found\r\nConnection:close\r\nContent-Length:0\r\n\r\n");
            ps.flush();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            conn.close();
        }
    }

    /** One line of the request's head, without its end of line; empty at the end of the stream. */
    public static String readLine(DecodingReader reader) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
