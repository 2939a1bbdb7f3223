/*
 * Runs HEAD preconnects on one background handler thread and holds the staleness limits that
 * PreconnectCache, PreconnectConnection and PreconnectHeadInfo check. Class initialization reads
 * settings first, then starts the thread and posts a priority change to it. preconnect reuses a
 * cached head info when one passes the cache checks; otherwise it fetches a new one and caches it
 * only on a 2xx status. It then passes the copied headers to the callback on the handler thread.
 * If fetch throws, the catch logs it and the callback is not called.
 */
package download.preconnect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.c;

import java.util.List;
import java.util.Map;

import app.settings.DownloadSettings;

import download.util.DownloadUtils;

import app.network.download.HeaderCallback;

public class PreconnectManager {
    public static final HandlerThread preconnectThread = new HandlerThread("Downloader-preconnecter");
    public static final Handler preconnectHandler;
    public static long connectionOutdateTime;
    public static long headInfoOutdateTime;

    static {
        loadConfig();
        preconnectThread.start();
        preconnectHandler = new Handler(preconnectThread.getLooper());
        // setThreadPriority with one argument applies to the calling thread, so it is posted to
        // run on the preconnect thread itself.
        preconnectHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(10);
                } catch (Throwable t) {
                }
            }
        });
    }

    public static Looper getLooper() {
        return preconnectThread.getLooper();
    }

    public static List buildConnectionList(long downloadTaskId, DownloadInfo downloadInfo, List connectionList) {
        return buildConnections(downloadTaskId, downloadInfo, connectionList);
    }

    public static void preconnect(final String url, final HeaderCallback callback) {
        preconnectHandler.post(new Runnable() {
            @Override
            public void run() {
                PreconnectHeadInfo headInfo = null;
                try {
                    if (TextUtils.isEmpty(url)) {
                        if (callback != null) {
                            callback.onHeaders(null);
                        }
                        return;
                    }
                    // Built with no task id, info or extra headers; takeHeadInfo rejects a cached
                    // entry whose header list does not match this one.
                    List connections = buildConnectionList(0, null, null);
                    if (PreconnectCache.getInstance().hasValidEntry(url)) {
                        // A reused entry is removed from the cache and is not put back.
                        headInfo = PreconnectCache.getInstance().takeHeadInfo(url, connections);
                    }
                    if (headInfo == null) {
                        headInfo = new PreconnectHeadInfo(url, connections, 0);
                        headInfo.fetch();
                        if (headInfo.isValid()) {
                            // Only 2xx results are cached; any other result serves this one
                            // callback.
                            PreconnectCache.getInstance().putHeadInfo(url, headInfo);
                        }
                    }
                    Map<String, String> respHeaders = headInfo.getHeaders();
                    if (callback != null) {
                        callback.onHeaders(respHeaders);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The underlying response is disconnected even when the entry was cached;
                        // later readers get the headers copied during fetch.
                        headInfo.disconnect();
                    } catch (Throwable t) {
                    }
                }
            }
        });
    }

    public static List<c> buildConnections(long downloadId, DownloadInfo info, List<c> requestHeaders) {
        return DownloadUtils.buildRequestHeaders(requestHeaders,
                info == null ? null : info.o000(), downloadId, 0);
    }

    public static void loadConfig() {
        // Both limits default to 300000 ms, which is five minutes; calling loadConfig again
        // rereads all three values into the same static fields.
        connectionOutdateTime = DownloadSettings.getEmpty().getLong("preconnect_connection_outdate_time", 300000L);
        headInfoOutdateTime = DownloadSettings.getEmpty().getLong("preconnect_head_info_outdate_time", 300000L);
        PreconnectCache.getInstance().setMaxCacheSize(DownloadSettings.getEmpty().getInt("preconnect_max_cache_size", 3));
    }
}
