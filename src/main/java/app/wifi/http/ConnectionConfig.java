package app.wifi.http;

/**
 * Holds per-connection timeouts in milliseconds: connect, read and write default to 0 and idle to
 * 15000, each with a getter and setter.
 */
public class ConnectionConfig {
    public int connectTimeout, readTimeout, writeTimeout;
    public int idleTimeout = 15 * 1000; // 15 secs
    
    public int getConnectTimeout() { return this.connectTimeout; }
    public int getReadTimeout() { return this.readTimeout; }
    public int getIdleTimeout() { return this.idleTimeout; }
    public int getWriteTimeout() { return this.writeTimeout; }
    
    public void setReadTimeout(int timeout) { readTimeout = timeout; }
    public void setConnectTimeout(int timeout) { connectTimeout = timeout; }
    public void setIdleTimeout(int timeout) { idleTimeout = timeout; }
    public void setWriteTimeout(int timeout) { writeTimeout = timeout; }
}
