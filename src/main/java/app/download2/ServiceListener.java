/*
 * A callback with one argumentless method, onServiceConnected, returning nothing.
 */
package app.download2;

public interface ServiceListener {
    void onServiceConnected();
}
