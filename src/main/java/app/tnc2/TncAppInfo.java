/*
 * Supplies the app's identity and environment to the config client through DeviceInfoProvider:
 * fixed ids, package name, channel, version, device id, network type and the config server list.
 * The server list defaults to URL.TNC_HOST unless configServers is set.
 */
package app.tnc2;

import android.content.Context;
import android.location.Address;
import android.provider.Settings;

import java.util.Map;

import ads.config.DeviceInfoProvider;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;

/**
 * The app's info for the remote domain config: its ids, version, channel and config servers.
 */
public class TncAppInfo implements DeviceInfoProvider {
    /** The app's id at the config and event servers. */
    public static final int AID = 1;

    public final Context context;
    /** The config servers (host:port); by default the host setting's config server. */
    public String[] configServers;

    public TncAppInfo(Context context) {
        // Keeps the application context so that the provider holds no activity alive.
        this.context = context.getApplicationContext();
    }

    public int getAid() {
        return AID;
    }

    @Override
    public String getAppId() {
        return String.valueOf(AID);
    }

    @Override
    public String getAppName() {
        return context.getPackageName();
    }

    public String getPlatform() {
        return "android";
    }

    @Override
    public String getChannel() {
        return Device.SUB_TAG_VALUE;
    }

    @Override
    public int getVersionCode() {
        try {
            // Falls back to 0 when the package info can't be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getDid() {
        // The device's ANDROID_ID from secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int getNetworkType() {
        return Device.getNetType();
    }

    @Override
    public void fillParams(Context context, Map<String, ?> params) {
    }

    @Override
    public String getCachedValue(Context context, String name, String key) {
        // Reads the named private preferences file; null when the key is absent.
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }

    /** No location is sent. */
    @Override
    public Address getLastKnownAddress(Context context) {
        return null;
    }

    public Address getLocationAdress(Context context) {
        return getLastKnownAddress(context);
    }

    /**
     * Answers with the config server list, the same as getConfigServers.
     */
    @Override
    public String[] getPermissions() {
        return getConfigServers();
    }

    public String[] getConfigServers() {
        // Builds a fresh one-element array on each call while configServers is unset.
        return configServers != null ? configServers : new String[]{URL.TNC_HOST};
    }
}
