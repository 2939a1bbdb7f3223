/*
 * Helpers for the ad downloads: looking up an installed package and comparing its version code,
 * checking that an intent has a handler, copying and filling JSON, and small value conversions.
 */
package app.download.handler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.TypedValue;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ad.AdModel;
import app.download.ui.AppContext;
import app.download.ui.TaskResult;

/**
 * Package and small value helpers of the ad download chain.
 */
public class PermissionUtil {
    /** Whether the ad's app is installed in its version or a newer one. */
    public static boolean isInstalledApp(AdModel model) {
        return model != null && resolveTarget(model.getPackageName(), model.getVersionCode(), model.getVersionName()).isFlagged();
    }

    /** The installed copy of a package: its path, flagged when its version is this one or newer. */
    public static TaskResult resolveTarget(String packageName, int versionCode, String versionName) {
        Context context = AppContext.getContext();
        if (context == null || TextUtils.isEmpty(packageName)) {
            // Without a context or package name the result is an empty path and no flag.
            return new TaskResult(null, false);
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            String path = info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
            // Only versionCode is compared: installed 120 against wanted 118 is flagged, against
            // 121 it is not; versionName takes no part.
            return new TaskResult(path, info.versionCode >= versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed gives the same empty, unflagged result.
            return new TaskResult(null, false);
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // A null context reports no handler.
        return context != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static JSONObject copyJson(JSONObject json) {
        try {
            // A round trip through the JSON text gives a separate copy; null or unparsable input
            // gives an empty object.
            return json == null ? new JSONObject() : new JSONObject(json.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static void putArray(JSONObject json, String key, JSONArray array) {
        try {
            json.put(key, array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Files the installer takes. */
    public static boolean isAllowedType(String name) {
        // The test is case-sensitive: app.apk passes, app.APK does not.
        return name != null && name.endsWith(".apk");
    }

    public static String orDefault(String value, String fallback) {
        // Both null and the empty string take the fallback.
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public static int dpToPx(Context context, float dp) {
        // The pixel value is truncated: at density 1.5, 10 dp gives 15 and 1.5 dp gives 2 from
        // 2.25.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
