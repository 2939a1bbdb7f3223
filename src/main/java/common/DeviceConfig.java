package common;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Fits the content to the status bar.
 */
public class DeviceConfig {

    /**
     * With a translucent status bar the content starts under it, so it gets the bar's height as top
     * padding.
     */
    public static void adjustStatusBar(Window window, View content) {
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            content.setPadding(content.getPaddingLeft(), com.torbedor.iReader.tools.Util.getStatusBarHeight(),
                    content.getPaddingRight(), content.getPaddingBottom());
        }
    }
}
