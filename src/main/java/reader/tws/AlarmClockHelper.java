/*
 * Wraps the PluginRely alarm clock in static members. setAlarmMinutes starts or cancels the
 * countdown and attaches one shared callback. That callback stores each tick's remaining
 * milliseconds in remainingTime and forwards it to the single AlarmClockListener. When the
 * countdown finishes, the listener is told first and the clock is then cancelled. The class also
 * keeps a playback state flag and a click timestamp, which change only through its own setters and
 * isDoubleClick.
 */
package reader.tws;

import com.torbedor.iReader.plugin.PluginRely;

import callback.AlarmClockListener;

/**
 * 文件名: AlarmClockHelper
 *
 * 描述  定时管理工具类
 */
public class AlarmClockHelper
{
    public static PluginRely.ProxyAlarmClockCallback alarmCallback;
    public static long remainingTime = -1;  //记录定时关闭剩余时间
    public static AlarmClockListener listener;
    public static long lastClickTime;  //最后一次点击

    static {
        // Built once when the class loads, so this same instance is the one checked with contains,
        // added and removed. The listener is looked up again on every event, so setListener can
        // swap it at any time.
        alarmCallback = new PluginRely.ProxyAlarmClockCallback()
        {
            @Override
            public void clockTimer(long l)
            {
                remainingTime = l;
                if(getListener() != null){
                    getListener().onClockTimer(l);
                }
            }

            @Override
            public void clockTimerFinish()
            {
                if(getListener() != null){
                    getListener().onClockTimerFinish();
                }
                PluginRely.cancelAlarmClock();
            }
        };
    }


    public static final int STATE_UNSET = -1;
    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;
    public static int state = STATE_UNSET;

    /**
     * 设置定时分钟数，不大于0时取消定时
     *
     * @param min 单位分钟
     */
    public static void setAlarmMinutes(int min)
    {

        if (min > 0)
        {
            // Adds the callback only when the callback list exists and does not yet hold it, so
            // repeated calls don't deliver duplicate ticks. For example, setAlarmMinutes(30)
            // called twice registers once and restarts the clock at 1,800,000 ms.
            if (PluginRely.getAlarmClockCallbacks() != null && !PluginRely.getAlarmClockCallbacks().contains(alarmCallback))
            {
                PluginRely.addClockTimerCallback(alarmCallback);
            }
            PluginRely.startAlarmClock(min * 60 * 1000);
        } else
        {
            remainingTime = -1;
            PluginRely.cancelAlarmClock();
            PluginRely.removeClockTimerCallback(alarmCallback);
        }
    }

    public static AlarmClockListener getListener()
    {
        return listener;
    }

    public static int getState()
    {
        return state;
    }

    public static boolean isStateUnset()
    {
        return state == STATE_UNSET;
    }

    public static boolean isDoubleClick()
    {
        // True only when the previous call was 1 to 599 ms ago. The timestamp is updated on every
        // call, so taps at 0, 300 and 600 ms give false, true, true.
        boolean doubleClick = (System.currentTimeMillis() - lastClickTime > 0 && System.currentTimeMillis() - lastClickTime < 600);
        lastClickTime = System.currentTimeMillis();
        return doubleClick;
    }

    public static boolean isPlaying()
    {
        return state == STATE_PLAYING;
    }

    public static boolean isStopped()
    {
        return state == STATE_STOPPED;
    }

    public static void setListener(AlarmClockListener listener)
    {
        AlarmClockHelper.listener = listener;
    }

    public static void setState(int state)
    {
        AlarmClockHelper.state = state;
    }

    public static void registerCallbackIfClocking(){
        // Re-attaches the shared callback only while PluginRely reports a running countdown, so a
        // timer started earlier keeps updating remainingTime and the listener.
        if(PluginRely.getClockingTime() > 0){
            if (PluginRely.getAlarmClockCallbacks() != null && !PluginRely.getAlarmClockCallbacks().contains(alarmCallback))
            {
                PluginRely.addClockTimerCallback(alarmCallback);
            }
        }
    }
}
