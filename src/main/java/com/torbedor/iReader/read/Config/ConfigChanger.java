package com.torbedor.iReader.read.Config;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Changes the app's settings and stores each change.
 */
public class ConfigChanger {

    /** Switches night mode on or off for the whole app; applyNow is for a reader that redraws at once. */
    public void enableNightMode(boolean enable, boolean applyNow) {
        ConfigMgr.GeneralConfig config = ConfigMgr.getInstance().getGeneralConfig();
        config.mEnableNight = enable;
        SPHelper.getInstance().setBoolean(ConfigMgr.GeneralConfig.KEY_ENABLE_NIGHT, enable);
    }
}
