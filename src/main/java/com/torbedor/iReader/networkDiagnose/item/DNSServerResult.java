package com.torbedor.iReader.networkDiagnose.item;

/**
 * The DNS server found and how long finding it took (ms).
 */
public class DNSServerResult {
    public String dnsServer;
    public long time;

    public String getDnsServer() {
        return dnsServer;
    }

    public void setDnsServer(String dnsServer) {
        this.dnsServer = dnsServer;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
