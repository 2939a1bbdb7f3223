package quicklogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.account.QuickLoginBean;

/**
 * Stand-in for the carrier's one-tap login SDK, which can't be had here. It never gets a token:
 * every request is answered with CODE_UNAVAILABLE (no carrier service), so the login page goes on
 * to its form.
 */
public class QuickLoginManager {
    public static final String CODE_UNAVAILABLE = "-1";
    public static final QuickLoginManager instance = new QuickLoginManager();
    public QuickLoginCallback pending;

    public static QuickLoginManager getInstance() {
        return instance;
    }

    public void init(Context context) {
    }

    public void requestQuickLogin(final QuickLoginCallback callback) {
        pending = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pending == callback) {
                    pending = null;
                    callback.onResult(new QuickLoginBean(CODE_UNAVAILABLE, null));
                }
            }
        });
    }

    /** No carrier token is ever handed out, so there is nothing to sign in with. */
    public void loginWithToken(String token) {
    }

    public void cancel() {
        pending = null;
    }

    public void release() {
        pending = null;
    }

    public interface QuickLoginCallback {
        void onResult(QuickLoginBean bean);

        void onFailure();
    }
}
