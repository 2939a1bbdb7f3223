package app.config;

import org.json.JSONObject;

/** Compares a fetched config with the stored one. */
public class ConfigParser {
    /** The same when nothing came, or when it equals what is stored for this aid. */
    public static boolean isSameConfig(JSONObject config, String storedAid) {
        if (config == null) {
            return true;
        }
        Settings.ConfigStore store = TrackerCore.getInstance().getSettings().getConfigStore();
        String aid = TrackerCore.getInstance().getAppConfig().getAppId();
        return aid.equals(storedAid) && config.toString().equals(store.getConfig().toString());
    }
}
