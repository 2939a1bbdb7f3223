/*
 * Singleton that takes events, batches them on a worker thread and drives network tasks on a
 * second thread, both through handleMessage. Message 1 initialises, 2 schedules the periodic
 * requests, 4 flushes the queue, 5 flushes it plus raw JSON, 6 reschedules a BaseRequest, and 7
 * closes a session after the gap. postEvent only appends and schedules a flush. flushEvents sorts
 * a batch, runs it through SessionTracker and passes it to EventPacker, or broadcasts JSON to
 * Collector when the worker is off. init must run before events are posted.
 */
package app.config;

import app.util.CartoonAnimHelper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bytedance.embedapplog.AppLog;
import com.bytedance.embedapplog.collector.Collector;
import com.bytedance.embedapplog.util.UriConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TrackerCore implements Handler.Callback, Comparator {
    public Application application;
    public EventPacker eventPacker;
    public AppConfig appConfig;
    public Settings settings;
    public UriConfig uriConfig;
    public SessionTracker sessionTracker;
    /**
     * Guarded by its own monitor; postEvent and message 7 fill it and flushEvents drains it.
     */
    public final ArrayList<BaseEvent> pendingEvents = new ArrayList(32);
    public Handler workerHandler;
    public Handler netHandler;
    /**
     * requestAutoActive sets it, which blocks the automatic request in flushEvents afterwards.
     */
    public boolean manualFlush;
    public DanmuCacheChecker heartbeat;
    public static TrackerCore instance;

    public static void flush() {
        if (instance != null) {
            instance.flushEvents((String[])null);
        }

    }

    public static void postEvent(BaseEvent event) {
        // Before the singleton exists, events wait in EventQueue until message 1 replays them.
        if (instance == null) {
            EventLogger.warn("Init comes First!", null);
            EventQueue.enqueue(event);
        } else {
            if (event.localTimeMs == 0L) {
                EventLogger.error((Throwable)null);
            }

            if (event instanceof RawEvent) {
                RawEvent rawEvent = (RawEvent)event;
                rawEvent.processId = instance.settings.getDeviceFlag();
            }

            int size;
            synchronized (instance.pendingEvents) {
                size = instance.pendingEvents.size();
                instance.pendingEvents.add(event);
            }

            // Schedule a flush every 10 queued events
            if (size % 10 == 0 && instance.workerHandler != null) {
                instance.workerHandler.removeMessages(4);
                // The first event (size 0) waits 500 ms and each tenth after it 250 ms; removing
                // message 4 first keeps a single pending flush.
                instance.workerHandler.sendEmptyMessageDelayed(4, size == 0 ? 500L : 250L);
            }
        }

    }

    public static void postRawEvents(String[] events) {
        if (instance == null) {
            EventLogger.error(new RuntimeException("Init comes First!"));
        } else {
            if (instance.workerHandler != null) {
                // Message 5 flushes the queue together with the raw strings, so a pending plain
                // flush is dropped.
                instance.workerHandler.removeMessages(4);
                instance.workerHandler.obtainMessage(5, (Object)events).sendToTarget();
            }

        }
    }

    private void flushEvents(String[] jsonEvents) {
        ArrayList<BaseEvent> events;
        synchronized (this.pendingEvents) {
            // Snapshot and clear under the lock so postEvent can keep appending while this batch
            // is handled.
            events = (ArrayList)this.pendingEvents.clone();
            this.pendingEvents.clear();
        }

        if (jsonEvents != null) {
            events.ensureCapacity(events.size() + jsonEvents.length);
            for (String raw : jsonEvents) {
                events.add(BaseEvent.parseRaw(raw));
            }
        }

        boolean isAnr = this.settings.applyEventFilter(events);
        if (events.size() > 0) {
            if (this.settings.isWorkerEnabled()) {
                // A batch of 100 or fewer events goes back into pendingEvents unless the filter
                // returned true; a later flush that finds it larger or flagged handles it.
                if (!isAnr && events.size() <= 100) {
                    synchronized (this.pendingEvents) {
                        this.pendingEvents.addAll(events);
                    }
                } else {
                    // Sort by localTimeMs so SessionTracker sees events in time order and its gap
                    // checks hold.
                    Collections.sort(events, this);
                    ArrayList<BaseEvent> actionEvents = new ArrayList(events.size());
                    boolean hasNetworkCheck = false;
                    boolean isStart = false;

                    for (BaseEvent e : events) {
                        // When a new session starts mid-batch, pack-and-send tasks are queued on
                        // the network thread before later events are processed.
                        if (this.sessionTracker.processEvent(e, actionEvents)) {
                            this.packAndSend();
                        }

                        if (e instanceof DanmuNetworkCheck) {
                            hasNetworkCheck = true;
                            // After the loop, isStart reflects the last DanmuNetworkCheck in time
                            // order.
                            isStart = SessionTracker.isForegroundEvent(e);
                        }
                    }

                    // If that last one was an end, message 7 fires after the session gap; a start
                    // cancels any pending one.
                    if (hasNetworkCheck) {
                        if (isStart) {
                            this.workerHandler.removeMessages(7);
                        } else {
                            this.workerHandler.sendEmptyMessageDelayed(7, this.settings.getSessionGap());
                        }
                    }

                    this.eventPacker.packEvents(actionEvents);
                    // requestAutoActive sets manualFlush, which stops this branch from running
                    // again; it runs only after a UI session with the network thread started.
                    if (!this.manualFlush && this.sessionTracker.hadUi() && this.netHandler != null && AppLog.getAutoActiveState()) {
                        this.requestAutoActive();
                    }
                }
            } else {
                // Without a worker, hand the events to the collector by broadcast
                Intent intent = new Intent(this.application, Collector.class);
                String[] payloads = new String[events.size()];
                int len = 0;

                for(int i = 0; i < payloads.length; ++i) {
                    try {
                        // A failed serialisation becomes an empty JSON object, so the array keeps
                        // one entry per event.
                        payloads[i] = ((BaseEvent)events.get(i)).toJson().toString();
                    } catch (org.json.JSONException e) {
                        EventLogger.error(e);
                        payloads[i] = "{}";
                    }
                    len += payloads[i].length();
                }

                // A total of 307200 chars (300 × 1024) or more only logs an error; the broadcast
                // is still sent.
                if (len >= 307200) {
                    EventLogger.error((Throwable)null);
                }

                intent.putExtra("EMBED_K_DATA", payloads);

                try {
                    this.application.sendBroadcast(intent);
                } catch (Exception e) {
                    EventLogger.error(e);
                }
            }

        }
    }

    public static TrackerCore getInstance() {
        if (instance == null) {
            synchronized(TrackerCore.class) {
                if (instance == null) {
                    instance = new TrackerCore();
                }
            }
        }

        return instance;
    }

    public static String getSessionId() {
        return instance != null && instance.sessionTracker != null ? instance.sessionTracker.sessionId : null;
    }

    /**
     * Keeps the heartbeat in step with the A/B flag: it is created and queued once on the network
     * thread while enabled, and cancelled and dropped when disabled. This runs after message 2 and
     * after each rescheduled task.
     */
    private void updateSender() {
        if (this.settings.isAbEnabled()) {
            if (this.heartbeat == null) {
                this.heartbeat = new DanmuCacheChecker(this);
                this.netHandler.obtainMessage(6, this.heartbeat).sendToTarget();
            }
        } else if (this.heartbeat != null) {
            this.heartbeat.cancel();
            this.heartbeat = null;
        }

    }

    private void packAndSend() {
        if (EventLogger.loggable) {
            EventLogger.log("packAndSend once, " + this.sessionTracker.sessionId + ", hadUI:" + this.sessionTracker.hadUi(), (Throwable)null);
        }

        if (this.netHandler != null) {
            // sendMessage retargets each message to netHandler, so both tasks run on the network
            // thread in this order.
            this.netHandler.sendMessage(this.workerHandler.obtainMessage(6, new PackAndSendTask(this)));
            this.netHandler.sendMessage(this.workerHandler.obtainMessage(6, new SendTask(this)));
        }

    }

    public Settings getSettings() {
        return this.settings;
    }

    /**
     * Compares by sign rather than casting the long difference to int, which could overflow and
     * flip the order.
     */
    public int compareByTime(BaseEvent e1, BaseEvent e2) {
        long diff = e1.localTimeMs - e2.localTimeMs;
        if (diff < 0L) {
            return -1;
        } else {
            return diff > 0L ? 1 : 0;
        }
    }

    public void init(Application application, Settings settings, AppConfig appConfig, LifecycleCallbacks lifeCycle) {
        this.application = application;
        this.eventPacker = new EventPacker(application, appConfig, settings);
        this.settings = settings;
        this.appConfig = appConfig;
        this.sessionTracker = new SessionTracker(appConfig, settings);
        this.application.registerActivityLifecycleCallbacks(lifeCycle);
        HandlerThread workerThread = new HandlerThread("bd_tracker_w");
        workerThread.start();
        // The handler must exist before message 1 is sent; it runs handleMessage on the worker
        // thread.
        this.workerHandler = new Handler(workerThread.getLooper(), this);
        this.workerHandler.sendEmptyMessage(1);
        LogSwitch.setEnabled(settings.getDeviceFlag() != 0);
    }

    public Context getContext() {
        return this.application;
    }

    public EventPacker getEventPacker() {
        return this.eventPacker;
    }

    public AppConfig getAppConfig() {
        return this.appConfig;
    }

    /**
     * Cached after the first call; falls back to CartoonAnimHelper.createUriConfig(0) when the
     * store has none.
     */
    public UriConfig getUriConfig() {
        if (this.uriConfig == null) {
            this.uriConfig = this.settings.getConfigStore().getUriConfig();
            if (this.uriConfig == null) {
                this.uriConfig = CartoonAnimHelper.createUriConfig(0);
            }
        }

        return this.uriConfig;
    }

    public Settings.ConfigStore getConfigStore() {
        return this.settings.getConfigStore();
    }

    public EventPacker getHeaderInfo() {
        return this.eventPacker;
    }

    public SessionTracker getSessionTracker() {
        return this.sessionTracker;
    }

    /**
     * Returns false without queueing when the network thread is not started, but manualFlush is
     * already set by then.
     */
    public boolean requestAutoActive() {
        this.manualFlush = true;
        DanmuHttpListener task = new DanmuHttpListener(this);
        if (this.netHandler != null) {
            this.netHandler.obtainMessage(6, task).sendToTarget();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int compare(Object event1, Object event2) {
        return this.compareByTime((BaseEvent)event1, (BaseEvent)event2);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Both handlers use this callback, so each case runs on the thread of the handler that
        // queued it; the result is true on every path.
        switch(msg.what) {
        case 1:
            // Start the network thread once the app config is ready, else retry in a second
            EventLogger.debugEnabled = this.settings.isDebug();
            if (this.appConfig.isEnabled()) {
                // With the worker off no network thread is created, and flushEvents sends events
                // by broadcast.
                if (this.settings.isWorkerEnabled()) {
                    HandlerThread netThread = new HandlerThread("bd_tracker_n");
                    netThread.start();
                    this.netHandler = new Handler(netThread.getLooper(), this);
                    this.netHandler.sendEmptyMessage(2);
                    // Events posted before the network thread existed get a flush one second
                    // later.
                    if (this.pendingEvents.size() > 0) {
                        this.workerHandler.removeMessages(4);
                        this.workerHandler.sendEmptyMessageDelayed(4, 1000L);
                    }

                    EventLogger.info("net|worker start", null);
                }
            } else {
                this.workerHandler.removeMessages(1);
                this.workerHandler.sendEmptyMessageDelayed(1, 1000L);
            }

            // Runs on every pass of message 1, including retries, and replays events buffered
            // before the singleton existed.
            EventQueue.flushEvents();
            break;
        case 2:
            ArrayList<BaseRequest> tasks = new ArrayList<>(4);
            tasks.add(new ConfigDefaults(this));
            tasks.add(new RemoteConfigRequest(this));
            tasks.add(new ChapterDownloadTask(this));
            tasks.add(new ReportRequest(this));

            for (BaseRequest task : tasks) {
                long delay = task.getDelay();
                // 864000000 ms is ten days; a delay at or above it leaves the task unscheduled.
                if (delay < 864000000L) {
                    this.netHandler.sendMessageDelayed(this.workerHandler.obtainMessage(6, task), delay);
                }
            }

            this.updateSender();
            break;
        case 3:
        default:
            // Message 3 and unknown codes are only logged.
            EventLogger.error((Throwable)null);
            break;
        case 4:
            this.flushEvents((String[])null);
            break;
        case 5:
            this.flushEvents((String[])msg.obj);
            break;
        case 6:
            // Run a task and reschedule it after its delay
            BaseRequest task = (BaseRequest)msg.obj;
            // A finished task is not rescheduled and does not refresh the heartbeat.
            if (!task.isDone()) {
                long delay = task.getDelay();
                if (delay < 864000000L) {
                    this.netHandler.sendMessageDelayed(this.workerHandler.obtainMessage(6, task), delay);
                }

                this.updateSender();
            }
            break;
        case 7:
            synchronized (this.pendingEvents) {
                // Queues the reused nested LaunchEvent as a marker, so the flush reruns
                // SessionTracker's restart checks at the current time.
                this.pendingEvents.add(SessionTracker.obtainLaunchEvent());
            }

            this.flushEvents((String[])null);
        }

        return true;
    }
}
