package mcs.util;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import model.StatisticEvent;
import push.PushManager;

/**
 * Stand-in for the vendor push SDK's event sender: each event goes to the push app as a
 * startService, as StatisticSender sends its statistic.
 */
public class StatisticSender2 {
    public static final int TYPE_STATISTIC = 12291;

    public static void sendEvent(Context context, StatisticEvent event) {
        try {
            Intent intent = new Intent();
            intent.setAction(PushManager.getPushAction(context));
            intent.setPackage(PushManager.getReceiverPackage(context));
            intent.putExtra(PushManager.KEY_TYPE, TYPE_STATISTIC);
            intent.putExtra(PushManager.KEY_APP_PACKAGE, event.appPackage);
            intent.putExtra(PushManager.KEY_EVENT_ID, event.eventId);
            intent.putExtra(PushManager.KEY_EXTRA, event.content);
            context.startService(intent);
        } catch (Exception e) {
            Logger2.logError("statisticMessage--Exception" + e.getMessage());
        }
    }

    public static void sendEvents(Context context, List<StatisticEvent> events) {
        for (StatisticEvent event : events) {
            sendEvent(context, event);
        }
    }
}
