package app.download.listener;

/**
 * The host's network handler, handed to AppDownloadManager and read back from it.
 */
public interface NetworkHandler {
}
