package app.task;

/**
 * Told once how a chapter job ended: its success and its result (text, address or error).
 */
public interface DownloadListener {
    void onResult(ChapTask task, boolean success, Object data);
}
