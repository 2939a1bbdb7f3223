package app.download.engine;

/**
 * Binds the independent process's download service for BookIdeaData.
 */
public class RemoteDownloadManager {
    public static void bind(BookIdeaData data) {
    }
}
