package app.download.listener;

/**
 * The host's download-engine handler, handed to AppDownloadManager and read back from it.
 */
public interface EngineHandler {
}
