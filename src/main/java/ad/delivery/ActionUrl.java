/*
 * Builds an action link from the first object of a JSON array, and checks the link through
 * CacheFileHelper.resolveUrl.
 */
package ad.delivery;

import android.text.TextUtils;

import util.CacheFileHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionUrl {
    public static final String KEY_URL = "url";
    public static final String KEY_TYPE = "type";

    public String url;
    public int type;

    /**
     * A null or empty array gives null. Only element 0 is read; if it is not an object, the caught
     * exception leaves url null and type 0 on the returned instance.
     */
    public static ActionUrl fromJsonArray(JSONArray jsonArray) {
        if (jsonArray == null) {

            return null;
        }

        if (jsonArray.length() == 0) {

            return null;
        }

        ActionUrl url = new ActionUrl();
        try {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            url.type = jsonObject.optInt(KEY_TYPE);
            url.url = jsonObject.optString(KEY_URL);

        } catch (Throwable ignored) {
        }

        return url;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isValid() {
        // Holds when url is empty, or when resolveUrl returns non-null for this url and type.
        return TextUtils.isEmpty(url) || CacheFileHelper.resolveUrl(url, type) != null;
    }
}
