package app.util;

import com.bytedance.embedapplog.util.UriConfig;
import com.torbedor.iReader.app.URL;

/** The tracker's default addresses, on the app's host setting. */
public class CartoonAnimHelper {
    /** Type 0 is the default region; every type uses the host setting here. */
    public static UriConfig createUriConfig(int type) {
        return new UriConfig("http://" + URL.HOST);
    }
}
