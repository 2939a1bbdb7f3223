/*
 * Describes one cached HTTP fetch: the key doubles as the URL and, hashed with MD5, as the cache
 * file name. The dispatcher either answers it from disk or calls startNetwork, whose listener
 * saves the response through the DiskCache it was given, decodes it and passes it to the callback
 * set by the manager. Requests order themselves in the priority queue by priority and then by
 * sequence number. release() both cancels the channel and marks the request so later stages drop
 * it.
 */
package http.diskcache;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import http.HttpEvent;
import http.HttpEventListener;

public class CacheRequest implements Comparable<CacheRequest> {

    public enum Priority
    {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    public static final String CACHE_PREFIX = "http_";

    /**
     * Used as the URL in startNetwork and as the input of the file-name hash.
     */
    public String key;
    public String filePath;
    public String metaPath;
    public HttpCacheResponseType responseType;
    public boolean useCache;
    public boolean saveEnabled;
    public boolean cancelled;
    public Integer seqNo;
    /**
     * Set by the dispatcher before startNetwork; handleResponse writes through it when saving is
     * enabled.
     */
    public DiskCache diskCache;
    public HttpChannel channel;
    public UIHttpCacheEventListener listener;
    public ResultCallback callback;

    public CacheRequest(String key, String cacheDir, HttpCacheResponseType responseType) {
        this.responseType = responseType;
        this.key = key;
        this.saveEnabled = true;
        this.useCache = true;
        String filename = md5Key(key);

        File desFile = new File(cacheDir);
        if (!desFile.exists() || !desFile.isDirectory()) {
            // mkdir creates only the last directory level.
            desFile.mkdir();
        }
        // Example: cacheDir /c with no trailing slash gives /c/http_ followed by the 32-hex-digit
        // digest, while /c/ gives the digest alone, without the prefix.
        if (cacheDir.endsWith("/")) {
            filePath = cacheDir + filename;
        } else {
            filePath = cacheDir + File.separator + CACHE_PREFIX + filename;
        }
        // The response is first written to this side file, then renamed to filePath.
        metaPath = filePath + ".ip";
    }

    public CacheRequest(String key, String cacheDir, boolean enableSave, boolean enableCache, HttpCacheResponseType responseType) {
        this(key, cacheDir, responseType);
        this.useCache = enableCache;
        this.saveEnabled = enableSave;
    }

    private String md5Key(String key) {
        if (key == null) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        // Hashed with the platform default charset; the 16-byte digest becomes 32 hex characters.
        md5.update(key.getBytes());
        return toHex(md5.digest());
    }

    public void setDiskCache(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    private String toHex(byte[] bytes) {
        StringBuffer hs = new StringBuffer();
        // %02x prints a negative byte as its unsigned value, e.g. -1 becomes ff, so every byte
        // takes exactly two digits.
        for (int i = 0; i < bytes.length; i++) {
            hs.append(String.format("%02x", bytes[i]));
        }
        return hs.toString();
    }

    /**
     * Nulling the channel makes a late data event find no channel and return without delivering.
     */
    public void release() {
        if (channel != null) {
            channel.cancel();
        }
        channel = null;
        cancelled = true;
    }

    public void disableSave() {
        this.saveEnabled = false;
    }

    public void disableUseCache() {
        this.useCache = false;
    }

    public synchronized ResultCallback getCallback() {
        return callback;
    }

    public final void setSequence(int sequence) {
        this.seqNo = Integer.valueOf(sequence);
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public synchronized void setCallback(ResultCallback runnable) {
        this.callback = runnable;
    }

    @Override
    public int compareTo(CacheRequest another) {
        Priority left = this.getPriority();
        Priority right = another.getPriority();
        // Higher priority sorts first: HIGH (2) against NORMAL (1) gives 1 - 2 = -1. With equal
        // priority the lower seqNo goes first, e.g. 3 against 5 gives -2; since getPriority always
        // returns NORMAL here, order follows sequence alone.
        return left == right ? this.seqNo - another.seqNo : right.ordinal() - left.ordinal();
    }

    private void notifyError() {
        if (callback != null) {
            callback.onResult(this, HttpCacheResponseType.Error, null, UIHttpCacheEventListener.From.Net);
        }
    }

    public void startNetwork() {
        channel = new HttpChannel();
        channel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object param) {
                // Event 0 signals failure and 6 carries the response body; other event types are
                // ignored. Each case checks cancellation first so a released request gets no
                // callback.
                switch (eventType) {
                    case 0: // 请求失败
                        if (isCancelledStatic(CacheRequest.this)) {
                            return;
                        }
                        fail(CacheRequest.this);
                        break;

                    case 6: // 收到响应数据
                        if (isCancelledStatic(CacheRequest.this)) {
                            return;
                        }

                        if (param == null) {
                            fail(CacheRequest.this);
                        } else {
                            byte[] bytes = (byte[]) param;
                            HttpChannel httpChannel = getChannel(CacheRequest.this);
                            if (httpChannel == null) {
                                return;
                            }
                            handleBytes(CacheRequest.this, bytes, UIHttpCacheEventListener.From.Net, httpChannel.getResponseHeaders());
                        }
                        break;
                }
            }

        });

        channel.prepare();
        channel.loadUrl(this.key);
    }
    private boolean renameTempFile() {
        File temp = new File(metaPath);
        File newFile = new File(filePath);
        boolean b = false;
        if (temp.exists()) {
            // The old file at filePath is deleted through the cache first, keeping its size total
            // in step, before the side file takes its place.
            diskCache.remove(filePath);
        }
        b = temp.renameTo(newFile);
        return b;
    }
    private void handleResponse(byte[] bytes, UIHttpCacheEventListener.From from, Map<String, String> header) {
        CachedResponse resp = CachedResponse.create(bytes, header);
        if (saveEnabled && resp != null) {
            // Saving happens before the cancellation check, so even a cancelled request stores
            // what it fetched.
            diskCache.put(metaPath, resp);
            renameTempFile();
        }

        // Called whether or not anything was saved.
        CacheConfig.getInstance().notifyCacheWritten();

        if (isCancelled()) {
            return;
        }

        Object object = null;
        boolean gzip = CacheUtils.isGzip(header);
        LOG.I("HttpChannelCache", "Cache By Http isGzip" + gzip);
        // The headers decide whether the body is gzip; the stored copy keeps the raw bytes and is
        // decoded again on each disk read.
        bytes = gzip ? CacheUtils.gunzip(bytes) : bytes;

        try
        {
            // For any responseType other than Bytes or Strings, object stays null and is still
            // passed to the callback.
            switch (responseType) {
                case Bytes:
                    object = bytes;
                    break;

                case Strings:
                    object = new String(bytes, CacheUtils.getCharset(header));
                    break;
            }
            if (callback != null) {
                callback.onResult(CacheRequest.this, responseType, object, from);
            }
        }
        catch (Exception e)
        {
            // Any exception in decoding or in the callback itself is reported as an Error from the
            // network.
            notifyError();
        }
    }


    public boolean fileExists() {
        final File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    public synchronized UIHttpCacheEventListener getListener() {
        return listener;
    }

    public synchronized void setListener(UIHttpCacheEventListener listener) {
        this.listener = listener;
    }

    private static void fail(CacheRequest request) {
        request.notifyError();
    }

    private static boolean isCancelledStatic(CacheRequest request) {
        return request.cancelled;
    }

    private static HttpChannel getChannel(CacheRequest request) {
        return request.channel;
    }

    private static void handleBytes(CacheRequest request, byte[] bytes,
                                    UIHttpCacheEventListener.From network, Map<String, String> channelHeader) {
        request.handleResponse(bytes, network, channelHeader);
    }
}
