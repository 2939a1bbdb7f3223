package app.ad;

/**
 * Listens to an ad's download, as the ad module hands it in.
 */
public interface DownloadListener {
}
