package thirdlogin;

import java.util.HashMap;

/**
 * The parameters that a third-party app handed in for sign-in, kept until the start has used them.
 */
public class ShareParams {
    public static final HashMap<String, String> params = new HashMap<>();

    public static synchronized void reset() {
        params.clear();
    }
}
