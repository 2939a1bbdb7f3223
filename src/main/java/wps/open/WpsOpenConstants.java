/*
 * Extra keys that IntentWpsBridge places in the launch Bundle, plus the target package and
 * activity that its explicit intent names. The key strings have to match what the receiving app
 * reads, so renaming one changes the option it receives.
 */
package wps.open;

public class WpsOpenConstants {
    public static final String OPEN_MODE = "OpenMode";

    public static final String SEND_SAVE_BROAD = "SendSaveBroad";

    public static final String SEND_CLOSE_BROAD = "SendCloseBroad";

    public static final String THIRD_PACKAGE = "ThirdPackage";

    public static final String CLEAR_TRACE = "ClearTrace";

    public static final String CLEAR_BUFFER = "ClearBuffer";

    public static final String CLEAR_FILE = "ClearFile";

    public static final String VIEW_PROGRESS = "ViewProgress";

    public static final String AUTO_JUMP = "AutoJump";

    /**
     * SavePath is sent only when a non-empty save path has been set.
     */
    public static final String SAVE_PATH = "SavePath";

    public static final String VIEW_SCALE = "ViewScale";

    public static final String VIEW_SCROLL_X = "ViewScrollX";

    public static final String VIEW_SCROLL_Y = "ViewScrollY";

    public static final String CLOSE_FILE = "CloseFile";

    public static final String WPS_PACKAGE = "cn.wps.moffice_eng";

    public static final String WPS_START_ACTIVITY = "cn.wps.moffice.documentmanager.PreStartActivity2";

    /**
     * IntentWpsBridge gets the target package through this method rather than reading the field
     * directly.
     */
    public static String getWpsPackage() {
        return WPS_PACKAGE;
    }
}
