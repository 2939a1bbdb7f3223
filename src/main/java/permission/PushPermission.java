package permission;

import android.support.v4.app.NotificationManagerCompat;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;

/** Pushed notices may show: the user's push setting is on and the system lets the app notify. */
public class PushPermission {
    public static boolean isEnabled() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnablePush
                && NotificationManagerCompat.from(APP.getAppContext()).areNotificationsEnabled();
    }
}
