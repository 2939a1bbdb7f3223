package app.cartoon;

import com.torbedor.iReader.tools.LOG;

/**
 * The app's user-action tracking: each action goes to the log under the tag "track".
 */
public class CartoonFloatMessages {

    /**
     * Tracks an action: its name, the resource it acted on (type, id, name), the position and the
     * page it came from.
     */
    public static void track(String action, String resType, String resId, String resName, String position, String page) {
        LOG.I("track", action + "|" + resType + "|" + resId + "|" + resName + "|" + position + "|" + page);
    }
}
