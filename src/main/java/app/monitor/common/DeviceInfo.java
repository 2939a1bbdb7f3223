package app.monitor.common;

/**
 * The device id that the crash monitor reports under; "0" until one is known.
 */
public class DeviceInfo {
    public static final DeviceInfo instance = new DeviceInfo();
    public volatile String deviceId = "0";

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
