/*
 * Resolves a device id by preferring the value reported by DeviceInfo and falling back to the copy
 * kept in the "npth" SharedPreferences file; setDeviceId writes that fallback copy asynchronously
 * through apply.
 */
package app.monitor.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.monitor.common.DeviceInfo;

/**
 * device_id 存储：优先取 {@link DeviceInfo} 的值，为空或 "0" 时回退到 SharedPreferences。
 */
public final class DeviceIdStore {

    public SharedPreferences prefs;

    public DeviceIdStore(Context context) {
        prefs = context.getSharedPreferences("npth", 0);
    }

    public String getDeviceId() {
        String deviceId = DeviceInfo.getInstance().getDeviceId();
        // An empty value or the literal "0" counts as missing; the stored fallback also defaults
        // to "0" when nothing was saved.
        if (!TextUtils.isEmpty(deviceId) && !"0".equals(deviceId)) {
            return deviceId;
        } else {
            return prefs.getString("device_id", "0");
        }
    }

    public void setDeviceId(String str) {
        prefs.edit().putString("device_id", str).apply();
    }
}
