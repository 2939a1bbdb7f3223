package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.os.Handler;

/**
 * The start screen's own splash-ad view. Its ads come from the ad module, which this build leaves
 * out, so it loads none and the start goes straight on, as with the dummy.
 */
public class WelcomeAdView extends WelcomeAdViewDummy {
    public final Handler handler;

    public WelcomeAdView(Activity activity, Handler handler) {
        super(activity);
        this.handler = handler;
    }
}
