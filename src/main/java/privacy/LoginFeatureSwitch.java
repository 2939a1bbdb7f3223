package privacy;

import android.app.Activity;
import android.app.Dialog;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.vellelor.cata.akmh.R;

/**
 * The user's consent to the privacy terms, and the dialogs that ask for it. dialogType 0 asks with
 * the privacy dialog, 1 with the tip dialog.
 */
public class LoginFeatureSwitch {
    public static final String KEY_PRIVACY = "privacy_consent";
    public static final int CONSENT_NONE = 0;
    public static final int CONSENT_AGREED = 1;
    public static final int CONSENT_DISAGREED = 2;
    public static int dialogType = 0;
    public static boolean dialogHandled;

    public static boolean isAgreed() {
        return SPHelperTemp.getInstance().getInt(KEY_PRIVACY, CONSENT_NONE) == CONSENT_AGREED;
    }

    public static void setAgreed() {
        SPHelperTemp.getInstance().setInt(KEY_PRIVACY, CONSENT_AGREED);
    }

    public static void setDisagreed() {
        SPHelperTemp.getInstance().setInt(KEY_PRIVACY, CONSENT_DISAGREED);
    }

    /**
     * Asked until the user answers once; a stored refusal is not asked again.
     */
    public static boolean needShowPrivacyDialog() {
        return SPHelperTemp.getInstance().getInt(KEY_PRIVACY, CONSENT_NONE) == CONSENT_NONE;
    }

    public static Dialog showPrivacyDialog(Activity activity, IDefaultFooterListener listener) {
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(listener);
        return controller.showDialog(activity, APP.getString(R.string.privacy_content),
                APP.getString(R.string.privacy_title), "", APP.getString(R.string.privacy_disagree),
                APP.getString(R.string.privacy_agree), false);
    }

    public static AlertDialogController showTipDialog(Activity activity, String content, String checkText,
                                                      String cancel, String ok, IDefaultFooterListener listener) {
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(listener);
        controller.showDialog(activity, content, "", checkText, cancel, ok, false);
        return controller;
    }

    public static void reportPrivacyDialogShown(boolean firstStart) {
        LOG.I("privacy", "dialog shown, first start " + firstStart);
    }

    public static void reportPrivacyResult(boolean firstStart, boolean agreed) {
        LOG.I("privacy", "agreed " + agreed + ", first start " + firstStart);
    }

    public static void reportPermissionResult(boolean firstStart, boolean storage, boolean phone) {
        LOG.I("privacy", "storage " + storage + ", phone " + phone + ", first start " + firstStart);
    }

    /** Whether the login page first tries the carrier's one-tap login; a stored switch, off by default. */
    public static final String KEY_QUICK_LOGIN = "quick_login_enabled";

    public static boolean isQuickLoginEnabled() {
        return SPHelperTemp.getInstance().getBoolean(KEY_QUICK_LOGIN, false);
    }
}
