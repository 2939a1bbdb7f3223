/*
 * Holds the device plan fields from a JSON response and writes them back out. parse reads the
 * snake_case keys into public fields, and fillJson or toJson writes the same keys. errorCode goes
 * out as a string, so the output can be parsed again.
 */
package app.download4;

import android.text.TextUtils;

import org.json.JSONObject;

public class DevicePlanInfo {

    public String devicePlans;

    public String realDevicePlan;

    public String errorMsg;

    public String ahPlanType;

    /**
     * -1 stands for no error code, used when the key is missing or empty.
     */
    public int errorCode = -1;

    /**
     * Returns null only for a null or empty response. Malformed JSON or a bad code is caught, so
     * callers get a partly filled object. Fields read before the failure are kept.
     */
    public static DevicePlanInfo parse(final String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        DevicePlanInfo info = new DevicePlanInfo();

        try {
            JSONObject jsonObject = new JSONObject(response);

            info.devicePlans = jsonObject.optString("device_plans", null);
            info.realDevicePlan = jsonObject.optString("real_device_plan", null);
            info.errorMsg = jsonObject.optString("error_msg", null);
            info.ahPlanType = jsonObject.optString("ah_plan_type", null);

            // optString turns a numeric JSON value into text, so 42 and "42" both give 42. "abc"
            // makes parseInt throw before assigning, which leaves errorCode at -1.
            String sErrorCode = jsonObject.optString("error_code");
            if (TextUtils.isEmpty(sErrorCode)) {
                info.errorCode = -1;
            } else {
                info.errorCode = Integer.parseInt(sErrorCode);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return info;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * A null jo is ignored. Android's JSONObject.put drops the key when a value is null, so null
     * fields are left out.
     */
    public void fillJson(JSONObject jo) {
        if (jo == null) {
            return;
        }
        try {
            jo.put("ah_plan_type", ahPlanType);
            jo.put("error_code", String.valueOf(errorCode));
            jo.put("error_msg", errorMsg);
            jo.put("real_device_plan", realDevicePlan);
            jo.put("device_plans", devicePlans);
        } catch (Throwable ignored) {
            // Do nothing
        }
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        fillJson(jo);
        return jo;
    }


}
