package app.conn;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.torbedor.nocket.service.NocketService;

import mcs.util.Logger2;

/**
 * Switches the push service component on or off.
 */
public class ServiceHelper {

    /**
     * @param state a PackageManager COMPONENT_ENABLED_STATE_* value (1 enabled, 2 disabled);
     *              nothing changes when the component is already in that state.
     */
    public static void setServiceState(Context context, int state) {
        if (context == null) {
            return;
        }
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName service = new ComponentName(context, NocketService.class);
            if (pm.getComponentEnabledSetting(service) != state) {
                pm.setComponentEnabledSetting(service, state, PackageManager.DONT_KILL_APP);
            }
        } catch (Throwable e) {
            Logger2.error("ServiceHelper", e);
        }
    }
}
