/*
 * Buffers events until TrackerCore exists. enqueue keeps at most 201 pending events and moves the
 * oldest to an overflow list. flushEvents replays the pending events first, then the overflow ones
 * converted to raw events, through TrackerCore.postEvent.
 */
package app.config;

import java.util.LinkedList;

// Holds events posted before the tracker is initialised.
public class EventQueue {
    public static final LinkedList<BaseEvent> pendingEvents = new LinkedList<>();
    public static final LinkedList<BaseEvent> overflowEvents = new LinkedList<>();

    public static void flushEvents() {
        LinkedList<BaseEvent> events = new LinkedList<>();
        LinkedList<BaseEvent> drops = new LinkedList<>();

        // Both lists are copied and cleared under one lock, and posting happens outside it.
        synchronized (pendingEvents) {
            events.addAll(pendingEvents);
            drops.addAll(overflowEvents);
            pendingEvents.clear();
            overflowEvents.clear();
        }

        while(!events.isEmpty()) {
            TrackerCore.postEvent(events.poll());
        }

        // Dropped events are reported as raw events
        while(!drops.isEmpty()) {
            BaseEvent log = drops.poll();
            RawEvent log2 = null;
            if (log instanceof RawEvent) {
                log2 = (RawEvent)log;
            } else if (log instanceof EventLog) {
                EventLog event = (EventLog)log;
                // The tag and label are joined into one raw event name.
                log2 = new RawEvent(event.getTag() + event.getLabel(), "16", 1);
            } else if (log instanceof ActionEvent) {
                log2 = new RawEvent(((ActionEvent)log).getLabel(), "16", 1);
            }

            TrackerCore.postEvent(log2);
        }

    }

    public static void enqueue(BaseEvent event) {
        synchronized(pendingEvents) {
            // From 201 queued on, each new event pushes the oldest into overflowEvents, so
            // pendingEvents stays at 201.
            if (pendingEvents.size() > 200) {
                BaseEvent log = pendingEvents.poll();
                EventLogger.warn("drop event in cache", null);
                overflowEvents.add(log);
            }

            pendingEvents.add(event);
        }
    }
}
