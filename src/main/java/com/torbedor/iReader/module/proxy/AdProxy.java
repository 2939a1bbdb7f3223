package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.ad.ISplashView;

/**
 * The ad module's face: it gives the start screen a splash view from the ad SDK.
 */
public interface AdProxy {
    ISplashView getSplashView(Activity activity, Handler handler);
}
