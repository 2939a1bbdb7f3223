package app.thirdauthor;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The user's ids on the third-party platforms ("qq", "weibo", "weixin"), as their sign-in kept
 * them; empty when the user never signed in there.
 */
public class ThirdAuthManager {
    public static final String KEY_PREFIX = "third_auth_id_";

    public static String getAppId(Context context, String platform) {
        return SPHelper.getInstance().getString(KEY_PREFIX + platform, "");
    }
}
