/*
 * Shows a toast from either a text or a string resource, both through APP.showToast.
 */
package toast;

import com.torbedor.iReader.app.APP;

/**
 * Short messages to the user.
 */
public class CartoonToastHelper {

    public static void show(String msg) {
        APP.showToast(msg);
    }

    public static void show(int resId) {
        APP.showToast(resId);
    }
}
