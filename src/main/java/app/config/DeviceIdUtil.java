package app.config;

/** The cdid that the header carries: the stored device key, when it is a valid id. */
public class DeviceIdUtil {
    public static String readCdid(String deviceKey) {
        return AppConfig.isValidId(deviceKey) ? deviceKey : null;
    }
}
