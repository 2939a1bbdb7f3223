package push2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.tools.LOG;
import com.vellelor.iReader.ui.activity.WelcomeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts on push messages. Each one shows as a notification that opens the app with the link
 * "three://push/getui" and the push's id, action and data as extras, which the launch router
 * reads; a vendor push, already shown by the system, opens that way at once. Also records push
 * clicks and opens, and the bulletin count.
 */
public class PushActionHandler {
    public static final String PUSH_LINK = "three://push/getui";
    public static final String CHANNEL_ID = "push";
    public static volatile PushActionHandler instance;
    public int bulletinCount;

    public static PushActionHandler getInstance() {
        if (instance == null) {
            synchronized (PushActionHandler.class) {
                if (instance == null) {
                    instance = new PushActionHandler();
                }
            }
        }
        return instance;
    }

    /** A push notification was tapped. */
    public static void onPushClick(Map<String, String> params) {
        BEvent.event("push_click", params);
    }

    /** The app opened from a push. */
    public void onPushOpened(String pushId, String payload, String deviceId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("pushid", pushId);
        map.put("deviceId", deviceId);
        map.put("extra", payload);
        BEvent.event("push_open", map);
    }

    /**
     * Sets the count of unread bulletins; PushHelper.ERROR_CODE keeps the stored count (it asks
     * for a new one, which the next bulletin push brings).
     */
    public void updateBulletin(int count) {
        if (count == PushHelper.ERROR_CODE) {
            count = SPHelperTemp.getInstance().getInt(PushHelper.BU_NUM_PF_KEY, 0);
        }
        bulletinCount = Math.max(count, 0);
        SPHelperTemp.getInstance().setInt(PushHelper.BU_NUM_PF_KEY, bulletinCount);
    }

    public void openUrl(Context context, PushItem item) {
        notify(context, item);
    }

    public void handleCustomPush(Context context, PushItem item) {
        notify(context, item);
    }

    public void handleCustomListPush(Context context, PushItem item) {
        notify(context, item);
    }

    public void showBookPush(Context context, PushItem item) {
        notify(context, item);
    }

    public void handleVendorPush(Context context, PushItem item) {
        Intent intent = buildIntent(context, item);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The app's start with the push link and the push as extras. */
    public Intent buildIntent(Context context, PushItem item) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setData(Uri.parse(PUSH_LINK));
        intent.putExtra("pushId", item.mPushID);
        intent.putExtra("action", item.mPushAction);
        intent.putExtra("data", item.mPushData);
        intent.putExtra("pushExtral", item.mPushExtralStr);
        intent.putExtra("title", item.mPushTitle);
        return intent;
    }

    private void notify(Context context, PushItem item) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The id is the push id, which the welcome screen cancels when the app opens from it.
        int id = 0;
        try {
            id = Integer.parseInt(item.mPushID);
        } catch (Exception e) {
            LOG.e(e);
        }
        PendingIntent pending = PendingIntent.getActivity(context, id, buildIntent(context, item),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(item.mPushTitle)
                .setContentText(item.mPushContent)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setAutoCancel(true)
                .setContentIntent(pending);
        manager.notify(id, builder.build());
        LOG.I("PushActionHandler", "shown " + item);
    }
}
