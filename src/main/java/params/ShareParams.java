package params;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

import java.util.Map;

/**
 * The parameters that every request to the app's server carries.
 */
public class ShareParams {

    /** Adds the user and the app version, keeping values the caller already set. */
    public static void addCommonParams(Map<String, String> params) {
        if (!params.containsKey("usr")) {
            params.put("usr", Account.getInstance().getUserName());
        }
        params.put("ver", DeviceInfor.getAppVersionName(APP.getAppContext()));
    }

    public static void appendCommonParams(Map<String, String> params) {
        addCommonParams(params);
    }

    /** Signs the parameters as the server checks them (URL.sign), under "sign". */
    public static void addSignature(Map<String, String> params) {
        params.put("sign", com.torbedor.iReader.app.URL.sign(params));
    }
}
