package setupBrightnessWindow;

/**
 * Told of a download's progress in percent.
 */
public interface DownloadEventListener {
    void onProgress(int percent, int position);
}
