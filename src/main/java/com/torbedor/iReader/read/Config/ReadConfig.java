package com.torbedor.iReader.read.Config;

/**
 * The reader's settings; night mode follows the app's general setting.
 */
public class ReadConfig {
    /** Shows the text in traditional characters. */
    public boolean mLanguage;

    public boolean isNightMode() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }
}
