package com.torbedor.iReader.networkDiagnose.item;

/**
 * A checked address's answer and how long it took (ms).
 */
public class HttpDiagnoseResult {
    public String response;
    public long time;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
