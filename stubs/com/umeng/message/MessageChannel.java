package com.umeng.message;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.umeng.message.entity.UMessage;

/**
 * Stand-in for the push SDK's delivery (no push service is reached from here): the app registers
 * its handler, and each message delivered (here by a run or a test) goes to it.
 */
public class MessageChannel {
    public static Context context;
    public static UmengMessageHandler handler;
    public static int shown;

    public static void register(Context appContext, UmengMessageHandler messageHandler) {
        context = appContext.getApplicationContext();
        handler = messageHandler;
    }

    /** A custom message goes to dealWithCustomMessage; any other shows as the handler's notification. */
    public static void deliver(UMessage message) {
        if (handler == null) {
            return;
        }
        if (!TextUtils.isEmpty(message.custom)) {
            handler.dealWithCustomMessage(context, message);
        } else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(++shown, handler.getNotification(context, message));
        }
    }
}
