package app.download.handler;

import app.download.ui.AppContext;

/**
 * The ad download switches of the set-up's settings JSON.
 */
public class DownloadSwitch {
    private static final DownloadSwitch INSTANCE = new DownloadSwitch();

    public static DownloadSwitch getInstance() {
        return INSTANCE;
    }

    public boolean isRetryEnabled() {
        return AppContext.getConfigJson().optInt("retry_report_enable", 0) == 1;
    }

    public boolean isAutoOpenEnabled() {
        return AppContext.getConfigJson().optInt("auto_open_enable", 0) == 1;
    }

    /** Whether auto-open is on for ads of this type ("auto_open_ad_types", a list of types). */
    public boolean isEnabledFor(long adId, int adType) {
        org.json.JSONArray types = AppContext.getConfigJson().optJSONArray("auto_open_ad_types");
        if (types == null) {
            return false;
        }
        for (int i = 0; i < types.length(); i++) {
            if (types.optInt(i, -1) == adType) {
                return true;
            }
        }
        return false;
    }
}
