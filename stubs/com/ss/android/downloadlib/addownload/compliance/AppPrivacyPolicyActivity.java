package com.ss.android.downloadlib.addownload.compliance;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ad SDK's privacy policy page of an ad's app: an empty page (the SDK's content can't be had).
 */
public class AppPrivacyPolicyActivity extends Activity {
    public static void OooO0O0(Activity activity, long adId) {
        activity.startActivity(new Intent(activity, AppPrivacyPolicyActivity.class).putExtra("ad_id", adId));
    }
}
