package app.monitor.common;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The crash monitor's small helpers.
 */
public class Utils {

    public static class IoUtil {
        public static void closeQuietly(Closeable closeable) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static class LogUtil {
        public static final String TAG = "npth";

        public static void logError(Throwable e) {
            Log.e(TAG, "monitor error", e);
        }

        public static void logWarning(Throwable e) {
            Log.w(TAG, "monitor warning", e);
        }
    }

    public static class FileUtil {
        /**
         * The fields of a /proc stat file after its "(comm)" field, which may hold spaces: [0] is
         * the state, so [11] and [12] are utime and stime. Null when the file can't be read.
         */
        public static String[] readFields(String path) {
            try {
                String stat = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
                return stat.substring(stat.lastIndexOf(')') + 1).trim().split("\\s+");
            } catch (Exception e) {
                return null;
            }
        }
    }
}
