/*
 * Holds configuration values as public fields that callers read and write directly, with defaults
 * set at construction; the two maps and httpBlack stay null until assigned.
 */
package app.tnc2;

import java.util.Map;

public class TncConfig {
    public boolean localEnable = false;
    public boolean probeEnable = true;
    public Map<String, Integer> hostFilter = null;
    public Map<String, String> hostMap = null;
    public int reqToTimeout = 10;
    public int reqToRetry = 1;
    public int reqToBackoff = 1;
    public int reqErrLimit = 10;
    public int reqErrRetry = 1;
    public int reqErrBackoff = 1;
    public int updateInterval = 15 * 60;
    public int updateRandom = 120;
    public String httpBlack = null;
    public int version = 0;
    public long lastUpdate = 0;

    public TncConfig() {
    }

    @Override
    public String toString() {
        // Maps are reported only by size, with null counted as 0, and the reqTo and reqErr triples
        // are joined with '#', so the defaults render as "reqTo: 10#1#1".
        return " localEnable: " + this.localEnable + " probeEnable: " + this.probeEnable + " hostFilter: " + (this.hostFilter != null ? this.hostFilter.size() : 0) + " hostMap: " + (this.hostMap != null ? this.hostMap.size() : 0) + " reqTo: " + this.reqToTimeout + "#" + this.reqToRetry + "#" + this.reqToBackoff + " reqErr: " + this.reqErrLimit + "#" + this.reqErrRetry + "#" + this.reqErrBackoff + " updateInterval: " + this.updateInterval + " updateRandom: " + this.updateRandom + " httpBlack: " + this.httpBlack;
    }
}
