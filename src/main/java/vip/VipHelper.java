package vip;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.vellelor.cata.akmh.R;

/**
 * Opens the settings screen. This build has none, so it says that it is unavailable.
 */
public class VipHelper {
    public static void start(Activity activity) {
        APP.showToast(R.string.mine_settings_unavailable);
    }
}
