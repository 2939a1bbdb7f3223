package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ad SDK's app detail page of an ad's app: an empty page (the SDK's content can't be had).
 */
public class AppDetailInfoActivity extends Activity {
    public static void OooO0O0(Activity activity, long adId) {
        activity.startActivity(new Intent(activity, AppDetailInfoActivity.class).putExtra("ad_id", adId));
    }
}
