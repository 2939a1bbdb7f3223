/*
 * Listens for alarm ticks and, on a background thread via ThreadUtils, calls setTingEnabled(false)
 * and then checkUpdate on the shared BookUpdateChecker.
 */
package app.alarm;

import chapter.update.BookUpdateChecker;

import util.ThreadUtils;

public class AlarmLoopRunner implements AlarmLooper.AlarmLoopListener {
    @Override
    public void onAlarm() {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                BookUpdateChecker.getInstance().setTingEnabled(false);
                BookUpdateChecker.getInstance().checkUpdate();
            }
        });
    }
}
