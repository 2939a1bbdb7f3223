package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.os.Handler;

import ad.AdListener;
import ad.AdProviderFactory;
import ad.delivery.AdAction;

import app.ad.splash.BaseAdView;

import router.ActivityNavigator;

/**
 * The start screen's own splash-ad view: it shows the ad module's splash (placement "6") in
 * itself. When the ad closes it tells WelcomeActivity (message 22); a tap on an ad with an action
 * opens the action's page, and the start then waits for the user to come back.
 */
public class WelcomeAdView extends WelcomeAdViewDummy implements AdListener {
    public static final String PLACEMENT_SPLASH = "6";
    public static final int MSG_SPLASH_DONE = 22;

    public final Handler handler;
    public final Activity activity;
    public BaseAdView ad;
    public boolean clickedAdv;
    public boolean enterAd;

    public WelcomeAdView(Activity activity, Handler handler) {
        super(activity);
        this.activity = activity;
        this.handler = handler;
    }

    /** False when there is no ad to show, so the start need not wait. */
    @Override
    public boolean loadAd() {
        ad = (BaseAdView) AdProviderFactory.createAd(activity, PLACEMENT_SPLASH, this);
        if (ad == null) {
            return false;
        }
        ad.setListener(this);
        return ad.tryShow();
    }

    @Override
    public boolean isClickedAdv() {
        return clickedAdv;
    }

    @Override
    public boolean isEnterAd() {
        return enterAd;
    }

    @Override
    public void cancelAdlistener() {
        if (ad != null) {
            ad.setListener(null);
        }
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailed(int ret, String message) {
        handler.sendEmptyMessage(MSG_SPLASH_DONE);
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdClicked() {
        AdAction action = ad.slot.getPlacement().getAction();
        if (action != null && action.hasActionData()) {
            clickedAdv = true;
            enterAd = true;
            ActivityNavigator.startFragment(activity, action.getData(), null);
        }
    }

    @Override
    public void onAdClosed(int code) {
        handler.sendEmptyMessage(MSG_SPLASH_DONE);
    }
}
