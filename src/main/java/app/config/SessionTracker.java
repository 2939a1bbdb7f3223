/*
 * Groups time-ordered events into sessions. processEvent starts a session on the first event, on
 * the first foreground start, after a pause longer than the configured gap, or for an event over
 * two hours before the session start. It inserts a launch record ahead of the event and stamps the
 * event with app id, session id, sequence number and A/B versions. DanmuNetworkCheck start and end
 * events drive the pause and page timers, and each end event sends a play_session bundle. The day,
 * session number and sequence counter are persisted through Settings.
 */
package app.config;

import android.os.Bundle;
import android.text.TextUtils;

import com.bytedance.embedapplog.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class SessionTracker {
    public long pauseTime;
    public long pageStartTime;
    /**
     * -1 means no session has started, or the last one was opened by a nested LaunchEvent; the
     * next processEvent then starts a session.
     */
    public long sessionStartTime = -1L;
    public app.config.LaunchEvent launchRecord;
    public int sendTimes;
    public int sessionNo;
    public String sessionDate;
    public final Settings settings;
    public volatile boolean hadUi;
    public String sessionId;
    public DanmuNetworkCheck lastEndEvent;
    public DanmuNetworkCheck lastStartEvent;
    public final AppConfig appConfig;
    public static long sessionSeq;
    public static LaunchEvent currentLaunch;

    public SessionTracker(AppConfig appConfig, Settings settings) {
        this.appConfig = appConfig;
        this.settings = settings;
    }

    public static long nextEventSeq(Settings settings) {
        sessionSeq++;
        // Persist ahead of the counter every 1000 events
        if (sessionSeq % 1000L == 0L) {
            // Reaching 3000 stores 4000, so the stored value stays above every number issued until
            // the next save.
            settings.saveSeq(sessionSeq + 1000L);
        }

        return sessionSeq;
    }

    private synchronized void startSession(BaseEvent event, ArrayList<BaseEvent> processedEvents, boolean hadUI) {
        // A nested LaunchEvent opens a session with no start time, so no launch record is made and
        // the next event starts another session.
        long sessionStart = event instanceof LaunchEvent ? -1L : event.localTimeMs;
        this.sessionId = UUID.randomUUID().toString();
        sessionSeq = settings.getSessionSeq();
        this.sessionStartTime = sessionStart;
        this.hadUi = hadUI;
        this.pauseTime = 0L;
        if (EventLogger.loggable) {
            EventLogger.log("startSession, " + this.sessionId + ", hadUi:" + hadUI + " data:" + event, (Throwable)null);
        }

        String date;
        if (hadUI) {
            Calendar c = Calendar.getInstance();
            // Calendar fields 1, 2 and 5 are the year, the zero-based month and the day of month,
            // joined without separators.
            date = "" + c.get(1) + c.get(2) + c.get(5);
            // The saved date and number are loaded only while sessionDate is empty, that is, on
            // the first UI session of this instance.
            if (TextUtils.isEmpty(sessionDate)) {
                sessionDate = settings.getSessionDate();
                sessionNo = settings.getSessionNo();
            }

            // Session numbers restart each day
            if (!date.equals(sessionDate)) {
                this.sessionDate = date;
                this.sessionNo = 1;
            } else {
                ++sessionNo;
            }

            settings.saveSession(date, sessionNo);
            this.sendTimes = 0;
        }

        // The launch record takes its sequence number before fillSessionInfo stamps the triggering
        // event, and it enters the list first.
        if (sessionStart != -1L) {
            app.config.LaunchEvent launch = new app.config.LaunchEvent();
            launch.sessionId = this.sessionId;
            launch.teaEventIndex = nextEventSeq(settings);
            launch.localTimeMs = this.sessionStartTime;
            launch.verName = this.appConfig.getVersionName();
            launch.verCode = this.appConfig.getVersionCode();
            if (settings.isAbEnabled()) {
                launch.abVersion = AppLog.getAbConfigVersion();
                launch.abSdkVersion = AppLog.getAbSDKVersion();
            }

            processedEvents.add(launch);
            this.launchRecord = launch;
            if (EventLogger.loggable) {
                EventLogger.log("gen launch, " + launch.sessionId + ", hadUi:" + hadUI, (Throwable)null);
            }
        }

    }

    /**
     * Only a DanmuNetworkCheck whose isStart is true counts as foreground.
     */
    public static boolean isForegroundEvent(BaseEvent event) {
        boolean foreground = false;
        if (event instanceof DanmuNetworkCheck) {
            foreground = ((DanmuNetworkCheck)event).isStart();
        }

        return foreground;
    }

    /**
     * Returns the same static instance on each call, with a fresh timestamp.
     */
    public static LaunchEvent obtainLaunchEvent() {
        if (currentLaunch == null) {
            currentLaunch = new LaunchEvent();
        }

        currentLaunch.localTimeMs = System.currentTimeMillis();
        return currentLaunch;
    }

    public boolean isInForeground() {
        return this.hadUi() && this.pauseTime == 0L;
    }

    /**
     * Returns null unless sessions are enabled, the tracker is in foreground and more than
     * minDuration ms have passed. Example: pageStartTime 10000 and timestamp 75500 give
     * current_duration 65 s and move pageStartTime to 75500.
     */
    public synchronized Bundle buildSessionBundle(long timestamp, long minDuration) {
        Bundle bundle = null;
        if (this.settings.isSessionEnabled() && this.isInForeground() && timestamp - this.pageStartTime > minDuration) {
            bundle = new Bundle();
            bundle.putInt("session_no", sessionNo);
            bundle.putInt("send_times", ++this.sendTimes);
            bundle.putLong("current_duration", (timestamp - this.pageStartTime) / 1000L);
            bundle.putString("session_start_time", BaseEvent.formatTime(this.sessionStartTime));
            this.pageStartTime = timestamp;
        }

        return bundle;
    }

    public synchronized app.config.LaunchEvent getLaunchRecord() {
        return this.launchRecord;
    }

    // Adds the event to the list, starting a new session first if needed; returns whether one was started.
    public boolean processEvent(BaseEvent event, ArrayList<BaseEvent> processedEvents) {
        boolean isSessionEvent = event instanceof DanmuNetworkCheck;
        boolean isForeground = isForegroundEvent(event);
        boolean sessionChanged = false;
        // On the first event a session starts, in foreground only if the event is a start event.
        if (this.sessionStartTime == -1L) {
            this.startSession(event, processedEvents, isForegroundEvent(event));
            sessionChanged = true;
        } else {
            if (!this.hadUi && isForeground) {
                this.startSession(event, processedEvents, true);
                sessionChanged = true;
            } else if (this.pauseTime != 0L && event.localTimeMs > this.pauseTime + this.settings.getSessionGap()) {
                this.startSession(event, processedEvents, isForeground);
                sessionChanged = true;
            } else if (this.sessionStartTime > event.localTimeMs + 7200000L) {
                this.startSession(event, processedEvents, isForeground);
                sessionChanged = true;
            }
        }

        if (isSessionEvent) {
            DanmuNetworkCheck danmuEvent = (DanmuNetworkCheck)event;
            if (danmuEvent.isStart()) {
                this.pageStartTime = event.localTimeMs;
                this.pauseTime = 0L;
                processedEvents.add(event);
                if (TextUtils.isEmpty(danmuEvent.tag)) {
                    // Take the label of an event that ended within 500 ms before this one
                    DanmuNetworkCheck lastEvent = this.lastEndEvent;
                    // Gap equals the new start minus the previous end (time plus duration): an
                    // event at 1000 lasting 300 ends at 1300, so a start at 1700 leaves 400 < 500.
                    if (lastEvent != null && danmuEvent.localTimeMs - lastEvent.localTimeMs - lastEvent.duration < 500L) {
                        danmuEvent.tag = lastEvent.label;
                    } else {
                        lastEvent = this.lastStartEvent;
                        if (lastEvent != null && danmuEvent.localTimeMs - lastEvent.localTimeMs - lastEvent.duration < 500L) {
                            danmuEvent.tag = lastEvent.label;
                        }
                    }
                }
            } else {
                // Built before pauseTime is set below, because buildSessionBundle needs pauseTime
                // 0 to count as foreground.
                Bundle params = this.buildSessionBundle(event.localTimeMs, 0L);
                if (params != null) {
                    AppLog.onEventV3("play_session", params);
                }

                this.pageStartTime = 0L;
                this.pauseTime = danmuEvent.localTimeMs;
                processedEvents.add(event);
                // An end event flagged as resume is kept as lastStartEvent; others become
                // lastEndEvent and clear lastStartEvent.
                if (danmuEvent.isResume()) {
                    this.lastStartEvent = danmuEvent;
                } else {
                    this.lastEndEvent = danmuEvent;
                    this.lastStartEvent = null;
                }
            }
        } else if (!(event instanceof LaunchEvent)) {
            processedEvents.add(event);
        }

        // Stamping after startSession gives the event the new session id; each processed event,
        // added or not, uses up a sequence number.
        this.fillSessionInfo(event);
        return sessionChanged;
    }

    public void fillSessionInfo(BaseEvent event) {
        if (event != null) {
            event.appId = this.appConfig.getAppId();
            event.sessionId = this.sessionId;
            event.teaEventIndex = nextEventSeq(this.settings);
            if (this.settings.isAbEnabled()) {
                event.abVersion = AppLog.getAbConfigVersion();
                event.abSdkVersion = AppLog.getAbSDKVersion();
            }
        }

    }

    public boolean hadUi() {
        return this.hadUi;
    }

    /**
     * Marker type: processEvent never adds it to the output list, and a session it opens has no
     * start time.
     */
    public static class LaunchEvent extends AppEvent {
    }
}
