package app.ad;

/**
 * The download settings of an ad, as the ad module hands them in.
 */
public interface AdSettings {
}
