package callback;

/**
 * Hears the sleep timer that AlarmClockHelper sets: the time left, and its end.
 */
public interface AlarmClockListener {
    void onClockTimer(long remainingMillis);

    void onClockTimerFinish();
}
