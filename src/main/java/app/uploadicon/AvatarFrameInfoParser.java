/*
 * Builds the per-user preference key and turns a JSON object string into an AvatarFrameInfo, with
 * absent fields taking the opt defaults.
 */
package app.uploadicon;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class AvatarFrameInfoParser {
    public static final String FRAME_INFO_KEY = "avatarFrameInfo";

    public static String getSpKey() {
        // The key is the prefix, then the account user name, then the hash of the package name.
        return FRAME_INFO_KEY + Account.getInstance().getUserName() + APP.getPackageName().hashCode();
    }


    public static AvatarFrameInfo parseInfo(String jsonStr) {
        AvatarFrameInfo info = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            info = new AvatarFrameInfo();
            info.deadline = jsonObject.optLong("deadline");
            info.avatarId = jsonObject.optString("avatarId");
            // Only 1 means free; any other value, or no value, means not free.
            info.free = jsonObject.optInt("isFree", 0) == 1;
            info.avatarIcon = jsonObject.optString("avatarIcon");
        } catch (Exception e) {
            LOG.e(e);
        }
        // Null if the string is not a valid JSON object.
        return info;
    }
}
