/*
 * Umeng handler shared through one static instance. Each custom message is re-posted to the main
 * thread and passed to PushHelper.handlePushMessage, but only while the stored platform-push
 * provider is "youmeng", the default when unset. For notifications, it scans the message extras
 * for a msg entry and then builds Umeng's default notification.
 */
package push2;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;

import java.util.Map;

public class PushMessageHandler extends UmengMessageHandler {

    public static final String TAG = "UmengPushAgent.PushUmengHandler";

    public static PushMessageHandler instance = new PushMessageHandler();

    public static PushMessageHandler getInstance() {
        return instance;
    }

    @Override
    public void dealWithCustomMessage(Context context, UMessage uMessage) {
        String custom = uMessage.custom;

        // A new main-looper Handler is made per message, so run executes later, after
        // dealWithCustomMessage has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                String currProvider = SPHelper.getInstance().getString("EnablePlatformPush", "youmeng");
                // The comparison ignores case. With any other provider stored, the message is
                // dropped silently.
                if (!currProvider.equalsIgnoreCase("youmeng")) return;  // 判断是否为 youmeng 服务

                // Passes the custom payload as the content to decrypt, and the raw message JSON as
                // the extras string stored on the PushItem.
                PushHelper.handlePushMessage(uMessage.custom , uMessage.getRaw().toString());
            }
        });
    }

    @Override
    public Notification getNotification(Context context, UMessage uMessage) {
        String pushContent = null;
        Map<String, String> extras;
        if (uMessage != null && (extras = uMessage.extra) != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // Logs only the key, never the value.
                LOG.E(TAG, "getNotification -> extra -> key= " + key + ", value valid");

                if ("msg".equals(key)) {
                    pushContent = value;
                }
            }
            LOG.I(TAG, "getNotification -> uMessage.extra is valid");
        } else {
            LOG.E(TAG, "getNotification -> uMessage.extra null");
        }

        if (TextUtils.isEmpty(pushContent)) {
            return super.getNotification(context, uMessage);
        } else {
            return super.getNotification(context, uMessage);
        }
    }
}
