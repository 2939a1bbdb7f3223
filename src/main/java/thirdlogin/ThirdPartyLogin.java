package thirdlogin;

import com.torbedor.iReader.tools.LOG;

/**
 * Signs in with a third-party platform's authorisation. The platforms' sign-in services are not
 * part of this build: every attempt is answered as failed, and nobody is signed in.
 */
public class ThirdPartyLogin {
    public static final int CODE_UNAVAILABLE = -1;
    public String platform;
    public int type;
    public String userId;
    public String authCode;
    public String extra;

    public void setParams(String platform, int type, String userId, String authCode, String extra) {
        this.platform = platform;
        this.type = type;
        this.userId = userId;
        this.authCode = authCode;
        this.extra = extra;
        ShareParams.params.put("platform", platform);
        ShareParams.params.put("user_id", userId);
    }

    public void login(LoginCallback callback) {
        LOG.I("ThirdPartyLogin", "no sign-in service for " + platform);
        callback.onLoginResult(false, CODE_UNAVAILABLE);
    }
}
