/*
 * Contract for supplying app identity, version, channel, network type, cached values, last known
 * address and permissions; fillParams is given a Context and a map to fill.
 */
package ads.config;

import android.content.Context;
import android.location.Address;

import java.util.Map;

/**
 * 设备信息提供者
 */
public interface DeviceInfoProvider {
    String getAppName();

    String getAppId();

    int getVersionCode();

    String getChannel();

    int getNetworkType();

    void fillParams(Context context, Map<String, ?> params);

    String getCachedValue(Context context, String name, String key);

    Address getLastKnownAddress(Context context);

    String[] getPermissions();
}
