/*
 * Shows three switches in a settings list, each given its label, its read-configuration key and
 * its current value; no result is set for the caller.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ReadConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.cata.akmh.R;

/** The reader's settings: status bar, top info bar, volume keys turning pages. */
public class ActivityReaderSetting extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current values are read once, when the screen is created, and seed the switches'
        // starting states.
        ReadConfig config = ConfigMgr.getInstance().getReadConfig();
        ReadSettingList list = new ReadSettingList(this);
        list.addSwitch(R.string.setting_show_sys_bar, ReadConfig.KEY_ENABLE_SHOW_SYS_BAR, config.mEnableShowSysBar);
        list.addSwitch(R.string.setting_show_top_infobar, ReadConfig.KEY_ENABLE_SHOW_TOP_INFOBAR, config.mEnableShowTopInfobar);
        list.addSwitch(R.string.setting_volume_key, ReadConfig.KEY_ENABLE_VOLUME_KEY, config.mEnableVolumeKey);
    }
}
