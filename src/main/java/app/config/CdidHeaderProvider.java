/*
 * Supplies the cdid value for a JSON header: fillHeader reads it through DeviceIdUtil with the
 * device key from Settings and adds it only when it is non-empty.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class CdidHeaderProvider extends DeviceIdProvider {
    public final Settings settings;

    public CdidHeaderProvider(Context context, Settings settings) {
        // Sets useCache to true and fallbackOnError to false; sticky stays false.
        super(true, false);
        this.settings = settings;
    }

    @Override
    public boolean fillHeader(JSONObject header) throws JSONException {
        String cdid = DeviceIdUtil.readCdid(settings.getDeviceKey());
        if (!TextUtils.isEmpty(cdid)) {
            header.put("cdid", cdid);
            return true;
        }

        return false;
    }
}
