/*
 * A single callback, onReady, with no arguments and no result.
 */
package setupBrightnessWindow;

public interface DownloadTaskListener {
    void onReady();
}
