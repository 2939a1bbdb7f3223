package app.download.handler;

import org.json.JSONObject;

import app.ad.AdModel;
import app.settings.DownloadSettings;

/**
 * An ad download's settings: the ad's extra JSON, which its download also takes as its settings.
 */
public class DownloadParamsUtil {
    public static DownloadSettings getSettings(AdModel model) {
        return DownloadSettings.getByJson(getExtraParams(model));
    }

    public static JSONObject getExtraParams(AdModel model) {
        JSONObject extra = model == null ? null : model.getExtra();
        return extra == null ? new JSONObject() : extra;
    }

    /** 0 waits for the storage permission before the download starts; 1 (the default) does not. */
    public static int getPermissionMode(AdModel model) {
        return getSettings(model).optInt("permission_mode", 1);
    }

    public static int getStorageStrategy(DownloadSettings settings) {
        return settings.optInt("download_dir_strategy", 0);
    }
}
