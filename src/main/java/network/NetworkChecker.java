package network;

import com.torbedor.iReader.app.Device;

/**
 * Whether the device has a connected network.
 */
public class NetworkChecker {
    public static boolean isNetworkAvailable() {
        return Device.getNetType() != Device.NET_NONE;
    }
}
