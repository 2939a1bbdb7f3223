package http.diskcache;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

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
        File[] files = new File(getCacheDir()).listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; size > DiskCache.DEFAULT_MAX_SIZE && i < files.length; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
