package usertrack;

import com.torbedor.iReader.tools.LOG;

/**
 * Tags the app's tracked events with the signed-in user.
 */
public class UserTracker {
    public static volatile boolean inited;
    public static volatile String userName = "";

    public static void init() {
        inited = true;
    }

    public static void setUserName(String name) {
        userName = name;
        LOG.I("UserTracker", "user " + name);
    }
}
