/*
 * A callback that is handed a single int through onResult.
 */
package app.download2;

public interface IntCallback {
    void onResult(int value);
}
