/*
 * Offline means Device reports the NET_NONE network type.
 */
package netstate;

import com.torbedor.iReader.app.Device;

public class NetworkChecker {
    public static boolean isOffline() {
        return Device.getNetType() == Device.NET_NONE;
    }
}
