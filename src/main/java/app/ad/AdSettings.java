package app.ad;

/**
 * The download settings of an ad, as the ad module hands them in: type 0 is the new downloader.
 */
public interface AdSettings {
    int getType();
}
