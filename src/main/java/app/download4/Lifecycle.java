/*
 * Two hooks, onResume and onPause, for following a host's lifecycle.
 */
package app.download4;

public interface Lifecycle {

    void onResume();


    void onPause();
}
