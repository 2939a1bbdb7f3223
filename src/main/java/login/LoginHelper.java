package login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

/**
 * Runs actions that need a signed-in user: at once when one is signed in, else after the login
 * page has signed one in.
 */
public class LoginHelper {
    public static final String LOGIN_ACTIVITY = "com.torbedor.iReader.account.Login.ui.LoginActivity";

    public static void login(Activity activity, final Runnable onLoggedIn) {
        if (Account.getInstance().isLogin()) {
            if (onLoggedIn != null) {
                onLoggedIn.run();
            }
            return;
        }
        if (onLoggedIn != null) {
            Account.loginListeners.add(onLoggedIn);
        }
        try {
            loginVisible = true;
            Intent intent = new Intent().setClassName(activity != null ? activity : APP.getAppContext(), LOGIN_ACTIVITY);
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                APP.getAppContext().startActivity(intent);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            loginVisible = false;
            LOG.e(e);
        }
    }

    /**
     * Runs onReady for a signed-in user whose phone is bound (what is public needs both). Nobody
     * signed in: the login tip shows and the login page opens, and the check runs again once one
     * is. Signed in without a phone: the phone tip shows and onNoPhone runs (it may go on another
     * way). The page that asks (from) and the content that waits are the callers'.
     */
    public static void checkLoginAndPhone(final String from, final Runnable onReady, final Runnable onNoPhone, final String loginTip,
                                          final String phoneTip, final String content, final Runnable onCancel) {
        if (!Account.getInstance().isLogin()) {
            APP.showToast(loginTip);
            login(APP.getCurrActivity(), new Runnable() {
                @Override
                public void run() {
                    checkLoginAndPhone(from, onReady, onNoPhone, loginTip, phoneTip, content, onCancel);
                }
            });
            return;
        }
        if (android.text.TextUtils.isEmpty(Account.getInstance().phone)) {
            APP.showToast(phoneTip);
            onNoPhone.run();
            return;
        }
        onReady.run();
    }

    /** Whether the login page shows (set when it opens, cleared when it is left). */
    public static volatile boolean loginVisible;

    public static void setLoginVisible(boolean visible) {
        loginVisible = visible;
    }

    /** Closes the app's screens. */
    public static void exitApp(Activity activity) {
        if (activity != null) {
            activity.finishAffinity();
        }
    }
}
