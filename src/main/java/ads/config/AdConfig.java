/*
 * Plain mutable settings holder: every field is public and starts at a default, and toString gives
 * a one-line summary for logging.
 */
package ads.config;

import java.util.Map;

public class AdConfig {
    public boolean localEnable = false;
    public boolean probeEnable = true;
    /**
     * Both maps start null, and toString reports their sizes, counting null as 0.
     */
    public Map<String, Integer> hostFilter = null;
    public Map<String, String> hostMap = null;

    // 请求超时的控制
    public int reqTo = 10;
    public int reqToBackoff = 1;
    public int reqToLimit = 1;
    // 请求错误的控制
    public int reqErr = 10;
    public int reqErrBackoff = 1;
    public int reqErrLimit = 1;
    // 更新间隔
    public int updateInterval = 15 * 60;
    public int updateRandom = 2 * 60;
    public String httpBlack = null;
    public int blackCount = 0;

    public long lastUpdateTime = 0;

    @Override
    public String toString() {
        // Each triple is joined with '#', so the defaults print reqTo: 10#1#1; blackCount and
        // lastUpdateTime are left out of the summary.
        return " localEnable: " + localEnable + " probeEnable: " + probeEnable
                + " hostFilter: " + (hostFilter != null ? hostFilter.size() : 0)
                + " hostMap: " + (hostMap != null ? hostMap.size() : 0)
                + " reqTo: " + reqTo + "#" + reqToBackoff + "#" + reqToLimit
                + " reqErr: " + reqErr + "#" + reqErrBackoff + "#" + reqErrLimit
                + " updateInterval: " + updateInterval + " updateRandom: " + updateRandom
                + " httpBlack: " + httpBlack;
    }
}
