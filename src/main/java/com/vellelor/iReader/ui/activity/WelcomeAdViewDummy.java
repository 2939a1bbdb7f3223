/*
 * Gives the start screen an ISplashView that loads no ad: each query answers false or null and the
 * other ad calls do nothing. WelcomeAdView extends it, keeping this background while overriding
 * loading, click and listener calls.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.torbedor.iReader.module.idriver.ad.ISplashView;
import com.vellelor.cata.akmh.R;

/**
 * The start screen without a splash ad: the plain welcome background, with nothing to wait for.
 */
public class WelcomeAdViewDummy extends FrameLayout implements ISplashView {

    public WelcomeAdViewDummy(Activity activity) {
        super(activity);
        // WelcomeAdView calls this constructor too, so its ad is drawn over the same background.
        setBackgroundResource(R.color.welcome_background);
    }

    @Override
    public boolean loadAd() {
        return false;
    }

    @Override
    public boolean isClickedAdv() {
        return false;
    }

    @Override
    public void cancelAdlistener() {
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public void setAdTimeout(int millis) {
    }

    @Override
    public void startNightAnim() {
    }

    @Override
    public boolean isEnterAd() {
        return false;
    }
}
