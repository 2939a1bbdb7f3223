package com.torbedor.iReader.plugin;

import android.app.Activity;

import com.torbedor.iReader.tools.Util;
import com.vellelor.cata.akmh.R;

/**
 * Helpers for the pages that plugins and plugin-like screens show.
 */
public class PluginUtil {

    /** The closing page slides out to the right and the one below slides back in. */
    public static void activityRightInRightOut(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
    }
}
