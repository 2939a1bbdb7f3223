package splashad;

import com.torbedor.iReader.tools.LOG;

import privacy.LoginFeatureSwitch;

/**
 * Whether a start may show a splash ad, and why one was not shown.
 */
public class SplashAdReporter {

    /** No ad before the user agreed to the privacy terms. */
    public static boolean isAdAllowed() {
        return LoginFeatureSwitch.isAgreed();
    }

    public static void reportNoSplash(String code, String reason) {
        LOG.I("splash", "no splash " + code + " " + reason);
    }

    public static void reportThirdAdState(boolean enabled, boolean inTime) {
        LOG.I("splash", "third ad enabled " + enabled + ", in time " + inTime);
    }
}
