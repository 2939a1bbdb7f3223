package login;

import com.torbedor.iReader.account.AuthToken;

/**
 * The answer of an outside app's authorisation request.
 */
public interface AuthResultCallback {
    void onResult(boolean success, int errorCode, AuthToken token, String msg);

    void onStart();
}
