package app.config;

import android.content.Context;
import android.text.TextUtils;

/** The app's identity for the tracker: its aid, channel and version. */
public class AppConfig {
    public final Context context;
    public final String appId;
    public final String channel;

    public AppConfig(Context context, String appId, String channel) {
        this.context = context;
        this.appId = appId;
        this.channel = channel;
    }

    /** An id is valid when it is 1 to 128 characters long and not only zeros. */
    public static boolean isValidId(String id) {
        return !TextUtils.isEmpty(id) && id.length() <= 128 && !id.matches("[0-]+");
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The tracker starts once the app has an aid. */
    public boolean isEnabled() {
        return !TextUtils.isEmpty(appId);
    }
}
