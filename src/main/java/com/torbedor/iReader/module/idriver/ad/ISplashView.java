package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;

/**
 * The start screen's splash: it loads an ad, and tells the start when it may go on.
 */
public interface ISplashView {
    /** Starts loading; false when there is nothing to show, so the start need not wait. */
    boolean loadAd();

    boolean isClickedAdv();

    void cancelAdlistener();

    /** The screen to open after the splash, or null for the bookshelf. */
    Intent getIntent();

    void setAdTimeout(int millis);

    void startNightAnim();

    boolean isEnterAd();
}
