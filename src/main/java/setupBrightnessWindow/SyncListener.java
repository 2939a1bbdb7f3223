/*
 * Callbacks for a sync: one when it starts, one when it succeeds.
 */
package setupBrightnessWindow;

public interface SyncListener {
    void onSyncStart();

    void onSyncSuccess();
}
