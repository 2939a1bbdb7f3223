/*
 * Build constants: release build type, debug off, package name, version name and version code.
 */
package push;

public final class SdkInfo {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String EMPTY = "";
    public static final String PACKAGE_NAME = "com.heytap.mcssdk";
    public static final String VERSION_NAME = "2.0.2";
    public static final int VERSION_CODE = 2002;
}
