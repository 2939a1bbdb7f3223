package vendorshare;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Stands in for the vendors' share SDKs (WeChat, Moments, Weibo, QQ), whose apps can't be had here.
 * A message with a title and a link counts as sent; one without is cancelled, as a vendor's share
 * page would leave it. The answer comes back on the main thread, as from the vendor's app.
 */
public class VendorShare {
    public interface Listener {
        void onDone();

        void onCancel();
    }

    public static void share(Activity activity, String platform, String title, String link, String imagePath, final Listener listener) {
        final boolean sent = activity != null && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(link);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sent) {
                    listener.onDone();
                } else {
                    listener.onCancel();
                }
            }
        });
    }
}
