package util;

/**
 * The ad template ids that this client can show: 1, the splash.
 */
public class AdIds {
    public static final int[] SUPPORTED_IDS = {1};
}
