/*
 * Callback with no arguments, signalling an event that carries no data.
 */
package callbacks;

public interface VoidCallback {
    void onResult();
}
