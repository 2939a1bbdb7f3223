package download;

/**
 * Starts the book download queue once the app is up, and resumes what was left unfinished.
 */
public class DownloadStarter {
    public static volatile boolean inited;
    public static volatile boolean resumed;

    public static void init() {
        inited = true;
    }

    public static void resume() {
        resumed = inited;
    }
}
