/*
 * Resolves per-download settings from a task's JSON, falling back to the device-wide JSON from
 * DownloadComponentManager.getDeviceJson(). Instances wrap the JSON string of a DownloadInfo
 * (passed in, or looked up through DownloadManagerProxy), are stored in a static cache keyed by
 * download id, and the last one handed out sits in current as a lock-free shortcut.
 * loadGlobalSettings reads device flags that can switch task settings off entirely or ignore
 * single keys. Typed getters prefer the task value, while getBoolean resolves flags through task
 * and global bugfix objects.
 */
package app.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.i.h;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download2.DownloadComponentManager;
import app.download2.DownloadManagerProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSettings {

    /**
     * Every read and write of this map happens inside synchronized (cache).
     */
    public static final h<Integer, DownloadSettings> cache = new h<>(16, 16);
    /**
     * Read without the lock as a shortcut, so callers compare its downloadId or settings reference
     * before trusting it.
     */
    public static DownloadSettings current;
    /**
     * Null only for EMPTY, whose getters then always read the device JSON.
     */
    public final JSONObject settings;
    /**
     * Task-level fallback for getBoolean: true when bugfix.default is 1, false for any other
     * number, null when absent or disabled.
     */
    public final Boolean defaultFlag;
    public final JSONObject bugfix;

    /**
     * getOrCreate sets this even on EMPTY, so EMPTY carries whichever id was last requested.
     */
    public int downloadId;
    /**
     * A key counts as disabled only when its value here is exactly 1.
     */
    public static JSONObject disabledTaskKeys;
    /**
     * When set, createFromInfo, createForId, getByJson and bind ignore task JSON altogether.
     */
    public static boolean taskSettingDisabled;
    public static Boolean globalBugfixDefault;
    public static JSONObject globalBugfix;
    public static final DownloadSettings EMPTY = new DownloadSettings(null);

    static {
        // Runs once at class load; call loadGlobalSettings again after the device JSON changes so
        // flags and cached instances are refreshed.
        loadGlobalSettings();
    }

    public static void loadGlobalSettings() {
        JSONObject deviceJson=DownloadComponentManager.getDeviceJson();
        // Only the int 1 disables; 0, 2 or a missing key leave task settings on.
        taskSettingDisabled = deviceJson.optInt("disable_task_setting", 0) == 1;
        disabledTaskKeys = deviceJson.optJSONObject("disabled_task_keys");
        JSONObject gb = deviceJson.optJSONObject("bugfix");
        Boolean gbd=null;
        // Without a default entry, globalBugfixDefault stays null and getBoolean falls through to
        // the caller's defVal.
        if (gb != null && gb.has("default")) {
            gbd = gb.optInt("default", 0) == 1;
        }
        globalBugfix = gb;
        globalBugfixDefault = gbd;
        // Cached instances were built against the previous device values.
        synchronized (cache) {
            cache.clear();
            current = null;
        }

    }

    public DownloadSettings(JSONObject settings) {
        this.settings = settings;
        JSONObject bugfix=null;
        Boolean df=null;
        // Example: {"bugfix":{"default":1,"x":0}} gives defaultFlag true and getBoolean("x")
        // false; if "bugfix" is a disabled key, neither is used.
        if (settings != null && !isDisabledKey("bugfix")) {
            bugfix = settings.optJSONObject("bugfix");
            if (bugfix != null && bugfix.has("default") && !isDisabledKey("default")) {
                int v = bugfix.optInt("default", 0);
                df = (v == 1);
            }
        }
        this.bugfix = bugfix;
        this.defaultFlag = df;
    }

    @NonNull
    public static DownloadSettings get(int downloadId) {
        return getOrCreate(downloadId, null);
    }

    @NonNull
    public static DownloadSettings get(DownloadInfo info) {
        if (info == null) {
            return EMPTY;
        }
        // The value of info.o00Ooo() becomes the cache key; passing info lets a miss be built
        // without a proxy lookup.
        return getOrCreate(info.o00Ooo(), info);
    }

    /**
     * Looks in current, then cache, then builds outside the lock; the second locked check keeps an
     * instance a racing thread stored first, so both callers share one object, which also becomes
     * current.
     */
    public static DownloadSettings getOrCreate(int downloadId, DownloadInfo info) {
        DownloadSettings settings = current;
        if (settings != null && settings.downloadId == downloadId) {
            return settings;
        }
        synchronized (cache) {
            settings = cache.get(downloadId);
        }
        if (settings == null) {
            // Built outside the lock because createForId may query DownloadManagerProxy.
            settings = info == null ? createForId(downloadId) : createFromInfo(info);
        }
        synchronized (cache) {
            DownloadSettings cached = cache.get(downloadId);
            if (cached != null) {
                settings = cached;
            } else {
                cache.put(downloadId, settings);
            }
            settings.downloadId=downloadId;
            current = settings;
        }
        return settings;
    }

    public static DownloadSettings createFromInfo(DownloadInfo info) {
        if (taskSettingDisabled) {
            return EMPTY;
        }
        try {
            // A missing or empty string, or JSON that fails to parse (caught below), yields EMPTY.
            String json=info.o000oOoO();
            if(!TextUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                return new DownloadSettings(object);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return EMPTY;
    }


    public static DownloadSettings createForId(int downloadId) {
        if (taskSettingDisabled) {
            return EMPTY;
        }
        // With no app context or no stored info for the id, the result is EMPTY.
        Context context = DownloadComponentManager.getAppContext();
        if (context != null) {
            DownloadManagerProxy dp = DownloadManagerProxy.getInstance(context);
            DownloadInfo info = dp.getDownloadInfo(downloadId);
            if (info != null) {
                return createFromInfo(info);
            }
        }
        return EMPTY;
    }

    public static boolean isDisabledKey(String key) {
        return disabledTaskKeys != null && disabledTaskKeys.optInt(key, 0) == 1;
    }

    public double getDouble(String key, double defVal) {
        // Shared rule of the typed getters: a present task value wins even if mistyped, e.g. task
        // {"n":"x"} with getInt("n",5) returns 5 without consulting the device JSON.
        if (settings != null && settings.has(key) && !isDisabledKey(key)) {
            return settings.optDouble(key, defVal);
        } else {
            return getGlobalSettings().optDouble(key, defVal);
        }
    }
    public int getInt(String key, int defVal) {
        if (settings != null && settings.has(key) && !isDisabledKey(key)) {
            return settings.optInt(key, defVal);
        } else {
            return getGlobalSettings().optInt(key, defVal);
        }
    }

    public int getIntOr(String key) {
        return getInt(key,0);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public JSONObject getObject(String key) {
        if (settings != null && settings.has(key) && !isDisabledKey(key)) {
            return settings.optJSONObject(key);
        }

        // Null when neither level holds a JSONObject under key.
        return getGlobalSettings().optJSONObject(key);
    }

    public long getLong(String key, long defVal) {
        if (settings != null && settings.has(key) && !isDisabledKey(key)) {
            return settings.optLong(key, defVal);
        } else {
            return getGlobalSettings().optLong(key, defVal);
        }
    }

    public String getString(String key, String defVal) {
        if (settings != null && settings.has(key) && !isDisabledKey(key)) {
            return settings.optString(key, defVal);
        } else {
            return getGlobalSettings().optString(key, defVal);
        }
    }

    public String getStringOr(String key) {
        return getString(key,"");
    }

    public JSONArray getArray(String key) {
        if (settings != null && settings.has(key) && !isDisabledKey(key)) {
            return settings.optJSONArray(key);
        } else {
            return getGlobalSettings().optJSONArray(key);
        }
    }

    // Task-level bugfix flags win over the global ones; each level falls back to its "default" entry.
    public boolean getBoolean(String key, boolean defVal) {
        // A disabled key skips the whole task level, including its default. Example: task bugfix
        // {"default":0} with global {"k":1} makes getBoolean("k") false, since the task default
        // wins before the global object is read.
        if (bugfix != null && !isDisabledKey(key)) {
            if (bugfix.has(key)) {
                // Any number other than 1 reads as false; a non-numeric value falls back to
                // defVal, so "abc" with defVal true returns true.
                int v = bugfix.optInt(key, defVal ? 1 : 0);
                return (v == 1);
            }else if(defaultFlag!=null){
                return defaultFlag;
            }
        }
        // disabledTaskKeys does not apply at this level.
        if (globalBugfix != null) {
            if (globalBugfix.has(key)) {
                int v = globalBugfix.optInt(key, defVal ? 1 : 0);
                return (v == 1);
            }else if(globalBugfixDefault!=null){
                return globalBugfixDefault;
            }
        }

        return defVal;
    }

    /**
     * Changes globalBugfix in place, so every instance's getBoolean sees it at once; a later
     * loadGlobalSettings replaces the object.
     */
    public static void putGlobalOption(String key, boolean value) {
        try {
            if (globalBugfix == null) {
                globalBugfix = new JSONObject();
            }
            globalBugfix.put(key, value ? 1 : 0);
        } catch (JSONException ignored) {}
    }

    @NonNull
    public static JSONObject getGlobalSettings() {
        return DownloadComponentManager.getDeviceJson();
    }


    @NonNull
    public static DownloadSettings getByJson(JSONObject jsonObject) {
        // Reference checks: the device JSON object itself is never wrapped as task settings.
        if (jsonObject == null || jsonObject==getGlobalSettings() || taskSettingDisabled) {
            return EMPTY;
        }
        DownloadSettings so = current;
        // Matching is by reference, so an equal JSON in another object gets a new instance.
        if (so != null && so.settings == jsonObject) {
            return so;
        }
        synchronized (cache) {
            for (DownloadSettings e: cache.values()) {
                if (e.settings == jsonObject) {
                    current = e;
                    return e;
                }
            }
        }
        // Becomes current but is not put in cache, and downloadId stays 0 until bind sets one.
        return current = new DownloadSettings(jsonObject);
    }

    /**
     * Reuses current or a cached instance wrapping the same JSON object, otherwise creates one,
     * then stores it in cache under downloadId; the whole step runs under the lock.
     */
    public static void bind(int downloadId, JSONObject jsonObject) {
        if (jsonObject == null || jsonObject==getGlobalSettings() || taskSettingDisabled) {
            return;
        }
        synchronized (cache) {
            DownloadSettings so = current;
            if (so == null || so.settings != jsonObject) {
                so=null;
                for (DownloadSettings e: cache.values()) {
                    if (e.settings == jsonObject) {
                        so = e;
                        so.downloadId = downloadId;
                        break;
                    }
                }
                if (so == null) {
                    so = new DownloadSettings(jsonObject);
                    so.downloadId = downloadId;
                }
                current = so;
            }else {
                so.downloadId = downloadId;
            }
            cache.put(downloadId, so);
        }
    }

    /** The names other callers use for getBoolean(key, defVal), getInt(key, defVal), getArray(key). */
    public boolean getBooleanOr(String key, boolean defVal) {
        return getBoolean(key, defVal);
    }

    public int optInt(String key, int defVal) {
        return getInt(key, defVal);
    }

    public JSONArray optArray(String key) {
        return getArray(key);
    }

    @NonNull
    public static DownloadSettings getEmpty() {
        return EMPTY;
    }

    public static void remove(int downloadId) {
        // current is cleared only when it belongs to this id.
        DownloadSettings settings = current;
        if (settings != null && settings.downloadId == downloadId) {
            current = null;
        }
        synchronized (cache) {
            cache.remove(downloadId);
        }
    }
}
