package push2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

/**
 * The app's notification channels, by kind: 1 notices. Asking for a channel's id creates the
 * channel first (from Android O on; creating it again changes nothing).
 */
public class NotificationChannels {
    public static final int NOTICE = 1;

    public static String getChannelId(int kind) {
        String id = "channel_" + kind;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(id, kind == NOTICE ? "Notices" : id,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return id;
    }
}
