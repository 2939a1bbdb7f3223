package com.bytedance.embedapplog.collector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.config.TrackerCore;

/**
 * Stand-in for the event SDK's collector receiver (the SDK can't be had): hands the events that
 * another process sent (EMBED_K_DATA) to the tracker.
 */
public class Collector extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String[] events = intent.getStringArrayExtra("EMBED_K_DATA");
        if (events != null) {
            TrackerCore.postRawEvents(events);
        }
    }
}
