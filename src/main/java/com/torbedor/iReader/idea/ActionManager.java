/*
 * Sends an intent both through LocalBroadcastManager and to the receivers kept here in two
 * parallel lists, where entry i of receivers always pairs with entry i of filters and the lists
 * stay sorted by filter priority, highest first. Registration and removal edit both lists under
 * the class lock. sendBroadcast moves delivery to the main thread, and deliver copies the matching
 * receivers under the lock before calling them outside it, so a receiver may register or
 * unregister during delivery.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.app.APP;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts inside the app. Receivers registered here get a broadcast on the main thread in the
 * order of their filters' priority, highest first; one that aborts it stops it there.
 */
public class ActionManager {
    public static final List<ActionObservable.ActionReceiver> receivers = new ArrayList<>();
    public static final List<IntentFilter> filters = new ArrayList<>();

    /**
     * The receiver is removed first, so it is listed only once. The new entry goes after every
     * entry of equal or higher priority, so equal priorities keep registration order: with
     * priorities [10, 5, 5], a new 5 lands at i = 3 and a new 7 at i = 1.
     */
    public static synchronized void registerBroadcastReceiver(ActionObservable.ActionReceiver receiver, IntentFilter filter) {
        unregisterBroadcastReceiver(receiver);
        int i = 0;
        while (i < filters.size() && filters.get(i).getPriority() >= filter.getPriority()) {
            i++;
        }
        receivers.add(i, receiver);
        filters.add(i, filter);
    }

    public static synchronized void unregisterBroadcastReceiver(ActionObservable.ActionReceiver receiver) {
        int i = receivers.indexOf(receiver);
        if (i >= 0) {
            receivers.remove(i);
            filters.remove(i);
        }
    }

    public static void sendBroadcast(final Intent intent) {
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
        // On the main thread, delivery finishes before sendBroadcast returns; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(intent);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(intent);
                }
            });
        }
    }

    private static void deliver(Intent intent) {
        List<ActionObservable.ActionReceiver> matching = new ArrayList<>();
        synchronized (ActionManager.class) {
            for (int i = 0; i < receivers.size(); i++) {
                if (filters.get(i).hasAction(intent.getAction())) {
                    matching.add(receivers.get(i));
                }
            }
        }
        for (ActionObservable.ActionReceiver receiver : matching) {
            // The flag is cleared before each call, so an abort left over from an earlier
            // broadcast cannot stop this one.
            receiver.aborted = false;
            receiver.onReceive(APP.getAppContext(), intent);
            if (receiver.aborted) {
                break;
            }
        }
    }
}
