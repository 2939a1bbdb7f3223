/*
 * Holds per-connection state for the embedded HTTP server: the socket, its raw input and output
 * streams, a byte-per-char reader, request and response headers, parsed parameters and a
 * RequestContext bound to this connection. Fields start null and are filled through the setters.
 * Handlers such as BookUploadHandler read header lines through the reader and then take body bytes
 * straight from the input stream.
 */
package app.wifi.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.io.DecodingReader;

import app.wifi.http.context.RequestContext;

public class HttpConnection implements Connection {
	public HttpHeaders requestHeaders;
    public HttpHeaders responseHeaders;
    /**
     * Created at construction with this, so every connection has its own context.
     */
    public RequestContext requestContext = new RequestContext(this);
    public ParsedRequest parsedRequest;
    public InputStream inputStream;
    public OutputStream outputStream;
    public Socket socket;
    public DecodingReader reader;
    
    public HttpHeaders getRequestHeaders() {
		return requestHeaders;
    }
    
    @Override
    public boolean isClosed() {
        return isDisconnected();
    }
    
    public RequestContext getRequestContext() {
        return this.requestContext;
    }
    
    public String getContentType() {
        // Lookups are exact-case, since HttpHeaders is backed by a HashMap, and throw
        // NullPointerException if requestHeaders was never set.
        return getRequestHeaders().get("Content-Type");
    }
    
    public InputStream getInputStream() {
        return this.inputStream;
    }
    
    public String getAcceptEncoding() {
        return getRequestHeaders().get("Accept-Encoding");
    }
    
    public DecodingReader getReader() {
        return this.reader;
    }
    
    public int getContentLength() {
        int length = 0;
        try {
            // A missing or non-numeric header makes parseInt throw, which maps to 0.
            length = Integer.parseInt(getRequestHeaders().get("Content-Length"));
        } catch (Exception e) { return 0; }
        return length;
    }
    
    public OutputStream getOutputStream() {
        return this.outputStream;
    }
    
    public ParsedRequest getParsedRequest() {
        return this.parsedRequest;
    }
    
    public HttpHeaders getResponseHeaders() {
        return this.responseHeaders;
    }
    
    public Socket getSocket() {
        return this.socket;
    }
    
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    
    public boolean isDisconnected() {
        // A null socket, an unconnected or closed socket, or either direction shut down all count
        // as disconnected.
        boolean isDisconnected = (this.socket == null || (!this.socket.isConnected() || this.socket.isClosed()) || (this.socket.isInputShutdown() || this.socket.isOutputShutdown()));
        return isDisconnected;
    }
    
    public void setReader(DecodingReader reader) {
        this.reader = reader;
    }
    
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }
    
    public void setParsedRequest(ParsedRequest parsedRequest) {
        this.parsedRequest = parsedRequest;
    }
    
    public void setRequestHeaders(HttpHeaders requestHeaders) {
        this.requestHeaders = requestHeaders;
    }
    
    public void setResponseHeaders(HttpHeaders responseHeaders) {
        this.responseHeaders = responseHeaders;
    }
    
    /**
     * Closes input, output, then socket in that order; an IOException ends the sequence and is
     * only printed.
     */
    public void close() {
        try {
            if (this.inputStream != null) this.inputStream.close();
            if (this.outputStream != null) this.outputStream.close();
            if (this.socket != null) this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setSocket(Socket socket)
    {
        this.socket = socket;
    }
}
