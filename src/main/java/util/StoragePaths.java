/*
 * Returns the primary external storage directory from Environment as an absolute path string.
 */
package util;

import android.os.Environment;

/**
 * The device's shared storage.
 */
public class StoragePaths {
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
