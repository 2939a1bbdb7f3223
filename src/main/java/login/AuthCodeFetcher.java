package login;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Asks the account server, blocking, for an auth code that lets the outside app (its id, package
 * and signature) act for the signed-in user.
 */
public class AuthCodeFetcher {
    /** Error code when the server could not be reached or answered nothing readable. */
    public static final int ERROR_NETWORK = -1;

    /** The auth code, or null when there is none. */
    public String fetchAuthCode(String appId, String packageName, String packageSign) {
        return fetch(appId, packageName, packageSign).getAuthCode();
    }

    /** The server's answer as a token: the code and user, or the error code (6: sign in again). */
    public AuthToken fetch(String appId, String packageName, String packageSign) {
        AuthToken token = new AuthToken();
        token.setErrorCode(ERROR_NETWORK);
        HttpURLConnection connection = null;
        try {
            String url = URL.appendURLParam(URL.URL_ACCOUNT_AUTH_CODE) + "&sk=" + URLEncoder.encode(Account.getInstance().getSessionKey(), "UTF-8")
                    + "&appId=" + URLEncoder.encode(appId, "UTF-8") + "&packageName=" + URLEncoder.encode(packageName, "UTF-8")
                    + "&packageSign=" + URLEncoder.encode(packageSign, "UTF-8");
            connection = (HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setConnectTimeout(HttpChannel.TIMEOUT);
            connection.setReadTimeout(HttpChannel.TIMEOUT);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            token.setErrorCode(json.optInt("code", ERROR_NETWORK));
            JSONObject body = json.optJSONObject("body");
            if (token.getErrorCode() == 0 && body != null) {
                token.setAuthCode(body.optString("code"));
                token.setUserName(body.optString("userName"));
            }
        } catch (Exception e) {
            token.setErrorCode(ERROR_NETWORK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return token;
    }
}
