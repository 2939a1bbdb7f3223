package com.torbedor.nocket.service;

import android.content.Context;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.thirdplatform.push.PushItem;
import com.torbedor.iReader.tools.LOG;

import java.util.List;
import java.util.Set;

import app.push.PushCallback;
import app.push.PushMessage;
import app.push.PushPacket;
import push2.PushActionHandler;
import push2.PushHelper;

/**
 * Turns the socket push's messages into the app's pushes. This is the plainest reading of the
 * parts that are there: a message's content is a PushPacket (encrypted), one that is out of its
 * time window is dropped, and its body's data is a push item, acted on by its action as
 * PushHelper.handlePushMessage acts on a vendor push.
 */
public class NocketMessageListener implements PushCallback {
    public final Context context;

    public NocketMessageListener(Context context) {
        this.context = context;
    }

    @Override
    public void onMessage(PushMessage message) {
        PushPacket packet = PushPacket.parse(message.getContent(), true);
        if (packet == null || !packet.isActive()) {
            return;
        }
        PushItem item = PushHelper.parsePushItem(packet.body.data, null, false);
        if (item == null) {
            return;
        }
        try {
            if (item.mPushAction.equals(String.valueOf(7))) {
                SPHelperTemp.getInstance().setString(PushHelper.REFRESH_PULL_KEY, item.mPushData);
            } else if (item.mPushAction.equals(String.valueOf(2))) {
                PushActionHandler.getInstance().openUrl(context, item);
            } else if (item.mPushAction.equals(String.valueOf(8))) {
                PushActionHandler.getInstance().handleCustomPush(context, item);
            } else if (item.mPushAction.equals(String.valueOf(9))) {
                PushActionHandler.getInstance().handleCustomListPush(context, item);
            } else {
                PushActionHandler.getInstance().showBookPush(context, item);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void onMessageBatch(List<PushMessage> messageList) {
        for (PushMessage message : messageList) {
            onMessage(message);
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
    }
}
