package app.download4;

/**
 * Fixed values of the app downloader.
 */
public class DownloadConstants {
    public static class UserAgent {
        public static final String DEFAULT = System.getProperty("http.agent", "Android");
    }
}
