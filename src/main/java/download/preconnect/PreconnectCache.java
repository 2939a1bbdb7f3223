/*
 * Holds one shared cache of preconnected HEAD results and open connections, keyed by URL. Each
 * take method removes the entry under that map's lock and then, outside the lock, checks it. The
 * checks are that its header list matches the caller's, that the pending request has finished, and
 * that the entry is fresh with a usable status. An entry that fails is closed, and in either case
 * it has already left the map. PreconnectManager fills headInfos through putHeadInfo and sets
 * maxCacheSize from settings.
 */
package download.preconnect;

import com.ss.android.socialbase.downloader.model.c;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import download.util.DownloadUtils;

public class PreconnectCache {
    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, which the JVM does once, so every
         * getInstance caller shares this object.
         */
        public static final PreconnectCache instance = new PreconnectCache();

        public static PreconnectCache getInstance() {
            return instance;
        }
    }

    public static PreconnectCache getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Guarded by synchronizing on the map itself, which every access in this class does.
     */
    public final Map<String, PreconnectHeadInfo> headInfos = new HashMap<String, PreconnectHeadInfo>();
    public final Map<String, PreconnectConnection> connections = new LinkedHashMap<String, PreconnectConnection>(3);

    /**
     * Set by PreconnectManager.loadConfig from settings; defaults to 3.
     */
    public int maxCacheSize = 3;

    public PreconnectHeadInfo takeHeadInfo(String url, List<c> connectionList) {
        PreconnectHeadInfo headInfo;
        synchronized (headInfos) {
            // The entry is removed before validation, so a rejected entry is gone too, and two
            // callers never receive the same object.
            headInfo = headInfos.remove(url);
        }
        if (headInfo != null) {
            boolean valid = false;
            if (DownloadUtils.headerListEquals(headInfo.getConnections(), connectionList)) {
                try {
                    // Blocks while the fetch is still loading. On interrupt, the flag is restored
                    // and the checks below run on whatever state the entry has reached.
                    headInfo.waitForFetch();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                if (headInfo.isFresh() && headInfo.isValid()) {
                    valid = true;
                }
            }
            if (!valid) {
                try {
                    // Rejected entries are disconnected, and any error from that is ignored
                    // because the entry is already dropped.
                    headInfo.disconnect();
                } catch (Throwable t) {
                }
            } else {
                return headInfo;
            }
        }
        return null;
    }

    public PreconnectConnection takeConnection(String url, List<c> connectionList) {
        PreconnectConnection connection;
        synchronized (connections) {
            connection = connections.remove(url);
        }
        if (connection != null) {
            boolean valid = false;
            if (DownloadUtils.headerListEquals(connection.getConnections(), connectionList)) {
                try {
                    connection.waitForConnect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (connection.isFresh() && connection.isAvailable()) {
                    valid = true;
                }
            }
            if (!valid) {
                try {
                    connection.close();
                } catch (Throwable t) {
                }
            } else {
                return connection;
            }
        }
        return null;
    }

    /**
     * This method reads the map under its lock. A still-loading entry counts as a hit even though it
     * may end up invalid, which is why takeHeadInfo checks freshness and validity again.
     */
    public boolean hasValidEntry(String url) {
        PreconnectHeadInfo hi;
        synchronized (headInfos) {
            hi = headInfos.get(url);
        }
        if (hi != null) {
            if (hi.isLoading()) {
                return true;
            }
            if (hi.isFresh() && hi.isValid()) {
                return true;
            }
        }
        return false;
    }

    public void setMaxCacheSize(int maxCacheSize) {
        this.maxCacheSize = maxCacheSize;
    }

    public void putHeadInfo(String url, PreconnectHeadInfo headInfo) {
        synchronized (headInfos) {
            headInfos.put(url, headInfo);
        }
    }
}
