package login;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.account.AuthToken;

/**
 * Asks the account server for an outside app's auth code off the main thread and answers the
 * callback on it.
 */
public class AuthRequester {

    public void request(final String appId, final String packageName, final String packageSign, final AuthResultCallback callback) {
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AuthToken token = new AuthCodeFetcher().fetch(appId, packageName, packageSign);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(token.getErrorCode() == 0, token.getErrorCode(), token, null);
                    }
                });
            }
        }, "authRequest").start();
    }
}
