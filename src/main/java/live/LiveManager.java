package live;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.plugin.PluginManager;

/**
 * The live-video channel: shown only while its switch is on and the bookstore plugin that holds
 * its page is installed.
 */
public class LiveManager {
    public static final String KEY_LIVE_SWITCH = "live_switch";
    public static final String LIVE_PLUGIN = "pluginwebdiff_bookstore";

    private static final LiveManager instance = new LiveManager();

    public static LiveManager getInstance() {
        return instance;
    }

    public boolean isLiveEnabled() {
        return SPHelper.getInstance().getBoolean(KEY_LIVE_SWITCH, false) && PluginManager.isInstall(LIVE_PLUGIN);
    }
}
