package com.torbedor.iReader.networkDiagnose.item;

/**
 * A host's resolved address and the mean time of its lookups (ms).
 */
public class DNSDiagnoseResult {
    public String address;
    public String realHostname;
    public long time;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRealHostname(String realHostname) {
        this.realHostname = realHostname;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
