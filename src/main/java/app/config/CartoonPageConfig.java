package app.config;

/** The waits between failed attempts of the tracker's requests. */
public class CartoonPageConfig {
    public static final long[] retryDelays = new long[]{60000L, 120000L, 300000L, 900000L};
}
