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
