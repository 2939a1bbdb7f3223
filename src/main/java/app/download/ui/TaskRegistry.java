package app.download.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.download.action.DownloadAction;

/**
 * The found app paths by version code, with the download action of each.
 */
public class TaskRegistry {
    private static final TaskRegistry INSTANCE = new TaskRegistry();
    public final Map<String, DownloadAction> actions = new ConcurrentHashMap<>();

    public static TaskRegistry getInstance() {
        return INSTANCE;
    }

    public void register(int versionCode, String path, DownloadAction action) {
        if (path != null && action != null) {
            actions.put(versionCode + ":" + path, action);
        }
    }
}
