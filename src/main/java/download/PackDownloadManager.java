package download;

import com.torbedor.iReader.app.APP;

import java.util.HashMap;

/**
 * The chapter packs being ordered: each pack file's address, kept until its order allows the
 * download, and whether the last pack was ordered.
 */
public class PackDownloadManager {
    public static volatile PackDownloadManager instance;
    public final HashMap<String, String> tasks = new HashMap<>();
    public boolean packOrdered;

    public static PackDownloadManager getInstance() {
        if (instance == null) {
            synchronized (PackDownloadManager.class) {
                if (instance == null) {
                    instance = new PackDownloadManager();
                }
            }
        }
        return instance;
    }

    public void showDownloadTip(String tip, String path) {
        APP.showToast(tip);
    }

    public void setPackOrdered(boolean ordered) {
        packOrdered = ordered;
    }

    /** Downloads the pack into its file, through the chapter cache. */
    public void startPackDownload(String path) {
        String url;
        synchronized (tasks) {
            url = tasks.remove(path);
        }
        if (url != null) {
            ChapterCacheManager.getInstance().addTask(path);
            ChapterCacheManager.getInstance().startTask(path, url);
        }
    }

    public void removeTask(String path) {
        synchronized (tasks) {
            tasks.remove(path);
        }
    }
}
