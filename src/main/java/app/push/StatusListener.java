/*
 * Receives a state code, STATE_ACTIVE or STATE_IDLE, through onStateChanged.
 */
package app.push;

public interface StatusListener {
    int STATE_ACTIVE = 1;
    int STATE_IDLE = 2;

    void onStateChanged(int state);
}
