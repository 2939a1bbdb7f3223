package app.notification;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import app.download4.Lifecycle;

/**
 * The notification-permission prompt before a background download: with the permission held the
 * download goes on at once (onResume); otherwise the permission is asked for and the download goes
 * on without waiting for the answer (onPause).
 */
public class NotificationController {
    public static volatile boolean showing;

    public static boolean isShowing() {
        return showing;
    }

    public static void register(Activity activity, Lifecycle lifecycle) {
        if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            lifecycle.onResume();
            return;
        }
        showing = true;
        try {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        } finally {
            showing = false;
        }
        lifecycle.onPause();
    }
}
