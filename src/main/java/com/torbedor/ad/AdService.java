/*
 * Runs each ad report request on one background thread: onStartCommand checks the intent and
 * queues a call to send, which GETs the address and tries again while it fails. The executor is
 * the only state the calls share, and onDestroy shuts it down.
 */
package com.torbedor.ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the ad module's reports: for the action "com.torbedor.ad.report.log" it GETs the extra
 * "url" off the main thread, trying again up to "max_retry" times while it fails.
 */
public class AdService extends Service {
    public static final String ACTION_REPORT = "com.torbedor.ad.report.log";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_MAX_RETRY = "max_retry";
    public static final int TIMEOUT_MILLIS = 15000;

    /**
     * A single thread, so reports go out one at a time in the order their intents arrived.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is reached only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, or one with another action, queues nothing.
        if (intent == null || !ACTION_REPORT.equals(intent.getAction())) {
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(EXTRA_URL);
        // Without the extra the retry count is 0, so exactly one attempt is made.
        final int maxRetry = intent.getIntExtra(EXTRA_MAX_RETRY, 0);
        if (!TextUtils.isEmpty(url)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    send(url, maxRetry);
                }
            });
        }
        return START_NOT_STICKY;
    }

    /** True once the server took the report (an answer below 400). */
    public static boolean send(String url, int maxRetry) {
        // The loop makes maxRetry + 1 attempts with no pause between them: with max_retry 2 a
        // failing address is tried three times. A negative count makes no attempt and returns
        // false.
        for (int attempt = 0; attempt <= maxRetry; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Connecting and reading may each take up to 15 seconds per attempt.
                int code = connection.getResponseCode();
                connection.disconnect();
                if (code < 400) {
                    return true;
                }
                LOG.E("ad", "report answered " + code + ": " + url);
            } catch (IOException e) {
                LOG.E("ad", "report not sent: " + e);
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Reports already queued still run; new ones are refused.
        executor.shutdown();
        super.onDestroy();
    }
}
