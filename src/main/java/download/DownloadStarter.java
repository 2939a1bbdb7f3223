package download;

import android.app.Activity;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

/**
 * Starts the book download queue once the app is up, and resumes what was left unfinished.
 */
public class DownloadStarter {
    public static volatile boolean inited;
    public static volatile boolean resumed;

    public static void init() {
        inited = true;
    }

    public static void resume() {
        resumed = inited;
    }

    /**
     * Starts a file download (an app package from a notice or push): it is recorded under the
     * path it saves to, once. False without a download.
     */
    public static boolean start(Activity activity, FileDownloadInfor infor) {
        if (infor == null || infor.mFilePath == null) {
            return false;
        }
        FileDownloadManager manager = FileDownloadManager.getInstance();
        synchronized (manager) {
            if (manager.records.containsKey(infor.mFilePath)) {
                return false;
            }
            manager.records.put(infor.mFilePath, infor);
        }
        return true;
    }
}
