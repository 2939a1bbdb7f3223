package storage;

import android.os.Environment;

/**
 * The device's shared storage.
 */
public class StoragePaths {

    /** The storage's root folder, with a trailing slash. */
    public static String getStoragePath() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        return path.endsWith("/") ? path : path + "/";
    }

    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
