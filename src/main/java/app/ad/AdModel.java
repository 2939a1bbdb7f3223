package app.ad;

/**
 * An ad as the ad module hands it to the download chain. The module implements it; the app only
 * passes it on.
 */
public interface AdModel {
}
