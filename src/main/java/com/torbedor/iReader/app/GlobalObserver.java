/*
 * Holds one shared list of night-mode observers that screens register into and remove themselves
 * from.
 */
package com.torbedor.iReader.app;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells registered screens when night mode changes.
 */
public class GlobalObserver {
    public static final GlobalObserver instance = new GlobalObserver();
    /**
     * A copy-on-write list lets the list be iterated while observers register or unregister.
     */
    public final CopyOnWriteArrayList<NightChangeObserver> nightObservers = new CopyOnWriteArrayList<>();

    public static GlobalObserver getInstance() {
        return instance;
    }

    public void registerNightChangeObserver(NightChangeObserver observer) {
        // Null and already-registered observers are skipped, so each observer appears at most
        // once.
        if (observer != null && !nightObservers.contains(observer)) {
            nightObservers.add(observer);
        }
    }

    public void unRegisterNightChangeObserver(NightChangeObserver observer) {
        nightObservers.remove(observer);
    }

    public interface NightChangeObserver {
        void onNightChanged();
    }
}
