/*
 * Reports a message ID by starting a service in the package PushManager names, with the caller's
 * package, the ID and a fixed type code as extras. Any exception is logged and not rethrown.
 */
package mcs.util;

import android.content.Context;
import android.content.Intent;

import push.PushManager;

public class StatisticSender {
	public static final String EXTRA_TYPE = "type";
	public void sendStatistic(Context context, String messageID) {
		try {
			Intent messageIntent = new Intent();
			messageIntent.setAction(PushManager.getPushAction(context));
			messageIntent.setPackage(PushManager.getReceiverPackage(context));
			messageIntent.putExtra("appPackage", context.getPackageName());
			messageIntent.putExtra("messageID", messageID);
			messageIntent.putExtra(EXTRA_TYPE, 12312);
			context.startService(messageIntent);
		} catch (Exception e) {
			Logger2.logError("statisticMessage--Exception" + e.getMessage());
		}
	}
}
