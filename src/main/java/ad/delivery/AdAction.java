/*
 * Parses one ad action from JSON: a numeric action type, its data string and three report URLs,
 * plus checks that say which of them are present. Missing keys fall back to 0 or the empty string,
 * so callers use the has methods to tell absent values apart.
 */
package ad.delivery;

import android.text.TextUtils;

import org.json.JSONObject;

public class AdAction {
    public static final String KEY_ACTION_TYPE = "action_type";
    public static final String KEY_CLICK_REPORT_URL = "click_report_url";
    public static final String KEY_SHOW_REPORT_URL = "show_report_url";
    public static final String KEY_INSTALL_REPORT_URL = "install_report_url";
    public static final String KEY_DATA = "data";

    public int actionType;
    public String data;
    public String clickReportUrl;
    public String showReportUrl;
    public String installReportUrl;

    /**
     * Null input gives null. Otherwise an object comes back even when keys are missing, because
     * optInt and optString default to 0 and the empty string.
     */
    public static AdAction fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {

            return null;
        }

        AdAction action = new AdAction();
        try {
            action.actionType = jsonObject.optInt(KEY_ACTION_TYPE);
            action.data = jsonObject.optString(KEY_DATA);
            action.clickReportUrl = jsonObject.optString(KEY_CLICK_REPORT_URL);
            action.showReportUrl = jsonObject.optString(KEY_SHOW_REPORT_URL);
            action.installReportUrl = jsonObject.optString(KEY_INSTALL_REPORT_URL);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return action;
    }

    public String getData() {
        return data;
    }

    public int getActionType() {
        return actionType;
    }

    public String getClickReportUrl() {
        return clickReportUrl;
    }

    public String getShowReportUrl() {
        return showReportUrl;
    }

    public String getInstallReportUrl() {
        return installReportUrl;
    }

    public boolean hasActionData() {
        // Needs both a nonzero type and non-empty data. Type 0 is what a missing action_type
        // parses to.
        return actionType != 0 && !TextUtils.isEmpty(data);
    }

    public boolean hasClickReportUrl() {
        return !TextUtils.isEmpty(clickReportUrl);
    }

    public boolean hasShowReportUrl() {
        return !TextUtils.isEmpty(showReportUrl);
    }

    public boolean hasInstallReportUrl() {
        return !TextUtils.isEmpty(installReportUrl);
    }

}
