/*
 * A callback interface whose single method, onFinished, takes no arguments and returns nothing.
 */
package download.http;

public interface SyncCallback {
    void onFinished();
}
