package http.diskcache;

import com.torbedor.iReader.app.PATH;

import java.io.File;

import diskcache.FileByteArrayCache;

/**
 * Where the HTTP disk cache keeps its files (the app's cache folder), and its size limit: after a
 * write, the oldest files go while the folder holds more than DiskCache's maximum.
 */
public class CacheConfig {
    public static final CacheConfig instance = new CacheConfig();

    public static CacheConfig getInstance() {
        return instance;
    }

    public String getCacheDir() {
        File dir = new File(PATH.getCacheDirInternal(), "pagecache");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public synchronized void notifyCacheWritten() {
        FileByteArrayCache.trim(new File(getCacheDir()), DiskCache.DEFAULT_MAX_SIZE);
    }
}
