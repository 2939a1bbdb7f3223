/*
 * Base for providers that put a device id into a JSON header, with flags for caching, sticky use
 * and error fallback that subclasses set through the constructors. readOrCreateCache keeps one id
 * per file name in a fixed directory on external storage. It holds an exclusive file lock while it
 * reads the id, checks it with AppConfig.isValidId and, if needed, overwrites it.
 */
package app.config;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceIdProvider {
    public boolean sticky;
    public boolean useCache;
    public boolean enabled;
    public boolean fallbackOnError;

    public DeviceIdProvider(boolean useCache, boolean fallbackOnError) {
        this.useCache = useCache;
        this.fallbackOnError = fallbackOnError;
        this.sticky = false;
    }

    public DeviceIdProvider(boolean useCache, boolean fallbackOnError, boolean sticky) {
        this.useCache = useCache;
        this.fallbackOnError = fallbackOnError;
        this.sticky = sticky;
    }

    public abstract boolean fillHeader(JSONObject header) throws JSONException;

    // Returns the id cached on external storage if it is valid, else stores and returns the given one.
    public String readOrCreateCache(String cacheFileName, String generateIfFailed) {
        // Without mounted external storage nothing is read or written, and the given id is
        // returned.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            String cacheLocation = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.snssdk.api.embed/cache";
            String filePath = cacheLocation + "/" + cacheFileName;
            RandomAccessFile file = null;
            FileLock lock = null;

            try {
                File cacheDir = new File(cacheLocation);
                // If the directory neither exists nor can be created, the given id is returned
                // without being stored.
                if (cacheDir.exists() || cacheDir.mkdirs()) {
                    File cacheFile = new File(filePath);
                    // Mode rwd creates the file when it is absent, so a new file reads as empty
                    // and goes on to the write below.
                    file = new RandomAccessFile(cacheFile, "rwd");
                    // Lock the file so other processes don't read or write it at the same time
                    lock = file.getChannel().lock();
                    if (cacheFile.isFile()) {
                        byte[] buf = new byte[129];
                        int n = file.read(buf, 0, buf.length);
                        // The 129-byte buffer accepts only content of 1 to 128 bytes; a full read
                        // of 129 means a longer value, which is overwritten.
                        if (n > 0 && n < buf.length) {
                            String cachedId = new String(buf, 0, n, "UTF-8");
                            if (AppConfig.isValidId(cachedId)) {
                                return cachedId;
                            }
                        }
                    }
                    byte[] data = generateIfFailed.getBytes("UTF-8");
                    // Truncate first so no tail of a longer earlier value is left after the new
                    // bytes.
                    file.setLength(0L);
                    file.write(data);
                    return generateIfFailed;
                }
            } catch (IOException ioEx) {
                // Below API 23 the IOException is swallowed. From 23 on, a missing
                // READ_EXTERNAL_STORAGE grant is rethrown as SecurityException; otherwise the
                // error is logged and the given id returned.
                if (Build.VERSION.SDK_INT >= 23) {
                    Context context = TrackerCore.getInstance().getContext();
                    if (context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != 0) {
                        throw new SecurityException(ioEx);
                    }

                    EventLogger.error(ioEx);
                }
            } finally {
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (Exception e) {
                    }
                }

                if (file != null) {
                    try {
                        file.close();
                    } catch (Exception e) {
                    }
                }

            }

            return generateIfFailed;
        } else {
            return generateIfFailed;
        }
    }
}
