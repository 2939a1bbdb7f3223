/*
 * Drives a periodic wake-up. A process-wide singleton schedules an AlarmManager broadcast carrying
 * ACTION_ALARM_LOOPER, receives it with its own dynamically registered receiver, and passes each
 * tick to the registered AlarmLoopListener objects. Call start after getInstance so the receiver
 * is registered and the first alarm is booked. On KitKat and later each alarm fires once and the
 * receiver books the next one; on older versions a repeating alarm is used instead. Access to the
 * listener list is guarded by lock, while start, stop, register and release synchronize on the
 * instance.
 */
package app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

public class AlarmLooper {
    public static final String ACTION_ALARM_LOOPER = "com.torbedor.iReader.AlarmLooper";
    public static volatile AlarmLooper instance;
    public AlarmManager alarmManager;
    public Object lock = new Object();
    public List<AlarmLoopListener> listeners = new ArrayList<>();

    /**
     * The default period is 15 minutes, 15 * 60 * 1000 = 900000 ms, measured on the
     * elapsed-realtime clock.
     */
    public long interval = 15 * 60 * 1000L;

    public PendingIntent pendingIntent;

    public BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.I("LOG", "----onReceive-----");
            // Exact alarms fire once, so the next one must be booked here or the loop stops after
            // a single tick; below KitKat the repeating alarm needs no rebooking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                scheduleAlarm();
            }
            notifyListeners();
        }
    };

    public static AlarmLooper getInstance() {
        if (instance == null) {
            synchronized (AlarmLooper.class) {
                if (instance == null) {
                    // The looper is fully initialised before it is published to the volatile
                    // field, so a thread passing the unsynchronized null check never sees it
                    // without alarmManager or pendingIntent.
                    AlarmLooper looper = new AlarmLooper();
                    looper.init();
                    instance = looper;
                }
            }
        }

        return instance;
    }

    private void init() {
        alarmManager = (AlarmManager) APP.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_ALARM_LOOPER);
        // Because it uses request code 0 with FLAG_UPDATE_CURRENT, an existing matching
        // PendingIntent is reused rather than duplicated, and cancel in stop matches it.
        pendingIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    public interface AlarmLoopListener {
        void onAlarm();
    }


    public void removeListener(AlarmLoopListener l) {
        if (l == null) {
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");
        }

        synchronized (lock) {
            // Null is rejected with an exception; removing a listener that was never added does
            // nothing.
            if (listeners.contains(l)) {
                listeners.remove(l);
            }
        }
    }

    public void addListener(AlarmLoopListener l) {

        if (l == null) {
            throw new NullPointerException("OnAlarmLoopListener 不能为 null");
        }

        synchronized (lock) {
            // Adding the same listener twice keeps a single entry, so it is notified once per
            // tick.
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public void clearListeners() {
        synchronized (lock) {
            if (listeners != null) {
                listeners.clear();
            }
        }
    }

    public void notifyListeners() {
        List<AlarmLoopListener> snapshot;
        synchronized (lock) {
            if (listeners.size() == 0) {
                return;
            }
            // Listeners are called on a copy taken outside the lock, so a callback may add or
            // remove listeners without a ConcurrentModificationException; a removal made during a
            // tick takes effect from the next tick.
            snapshot = new ArrayList<>(listeners);
        }
        for (AlarmLoopListener l : snapshot) {
            if (l != null) {
                l.onAlarm();
            }
        }
    }

    /**
     * If unregisterReceiver throws, for example because nothing was registered, the exception is
     * swallowed; the alarm has already been cancelled by then.
     */
    public synchronized void stop() {
        try {
            if (alarmManager != null && pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
            }
            APP.getAppContext().unregisterReceiver(receiver);
        } catch (Throwable e) {

        }
    }

    public synchronized void register() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_ALARM_LOOPER);
            APP.getAppContext().registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public synchronized void start() {
        // The receiver is registered first, so it is already listening when the alarm is booked.
        register();
        scheduleAlarm();
    }

    public AlarmLooper setInterval(long interval) {
        this.interval = interval;
        return instance;
    }

    /**
     * 注册下一次AlarmClock
     */
    public void scheduleAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // ELAPSED_REALTIME does not wake the device. For example, with elapsedRealtime at
                // 10000 and the default interval, the alarm is due at 910000.
                alarmManager.setExact(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + interval, pendingIntent);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else {
            // The first alarm fires one second after scheduling and then repeats every interval.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, interval, pendingIntent);
        }
    }


    public synchronized void release() {
        try {
            // A failure to unregister is logged rather than thrown, and the receiver is dropped
            // either way.
            APP.getAppContext().unregisterReceiver(receiver);
        } catch (Throwable e) {
            LOG.e(e);
        }

        this.receiver = null;
    }
}
