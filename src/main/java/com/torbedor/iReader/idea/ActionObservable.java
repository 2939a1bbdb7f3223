package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;

/**
 * Receivers of the in-app bus (ActionManager).
 */
public class ActionObservable {

    /**
     * A receiver on the in-app bus; abortBroadcastImp keeps the broadcast being delivered from the
     * receivers of lower priority.
     */
    public abstract static class ActionReceiver extends BroadcastReceiver {
        public boolean aborted;

        public void abortBroadcastImp() {
            aborted = true;
        }
    }
}
