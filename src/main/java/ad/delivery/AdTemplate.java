/*
 * Parses a creative template: a required numeric id, an access type, a show time, and a key/value
 * map built from an array of pairs. isSupportedId checks the id against AdIds.SUPPORTED_IDS.
 * isUnlimited treats a show time of zero or less as no limit.
 */
package ad.delivery;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import util.AdIds;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdTemplate {
    public static final String KEY_KEY = "key";
    public static final String KEY_ACCESS_TYPE = "accesstype";
    public static final String KEY_ID = "id";
    public static final String KEY_SHOW_TIME = "showtime";
    public static final String KEY_MAP = "map";
    public static final String KEY_VALUE = "value";

    public int id;
    public int accessType;
    public int showTime;
    public ArrayMap<String, String> map;

    public AdTemplate() {
        this.map = new ArrayMap<>();
    }

    public static AdTemplate fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            // A missing or non-numeric id throws, and the whole template becomes null.
            int id = jsonObject.getInt(KEY_ID);
            int accessType = jsonObject.optInt(KEY_ACCESS_TYPE);
            int showTime = jsonObject.optInt(KEY_SHOW_TIME);
            JSONArray mapArray = jsonObject.optJSONArray(KEY_MAP);
            ArrayMap<String, String> map = new ArrayMap<>();
            if (mapArray != null) {
                for (int i = 0; i < mapArray.length(); i++) {
                    // An entry that is not an object throws and discards the whole template. Pairs
                    // with an empty key or value are dropped, and a repeated key keeps the last
                    // value.
                    JSONObject item = mapArray.getJSONObject(i);
                    String k = item.optString(KEY_KEY);
                    String v = item.optString(KEY_VALUE);
                    if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
                        map.put(k, v);
                    }
                }
            }

            AdTemplate adTemplate = new AdTemplate();
            adTemplate.id = id;
            adTemplate.accessType = accessType;
            adTemplate.showTime = showTime;
            adTemplate.map = map;

            return adTemplate;
        } catch (Throwable ignored) {
        }

        return null;
    }

    public int getAccessType() {
        return accessType;
    }

    public int getId() {
        return id;
    }

    public int getShowTime() {
        return showTime;
    }

    public boolean isSupportedId() {
        // Linear scan over the array; returns false when the array is empty.
        for (int i = 0; i < AdIds.SUPPORTED_IDS.length; i++) {
            if (AdIds.SUPPORTED_IDS[i] == id) {

                return true;
            }
        }

        return false;
    }

    public boolean isUnlimited() {
        // A missing showtime parses as 0, so it counts as unlimited.
        return showTime <= 0;
    }

}
