/*
 * Opens a screen whose only content is an eye-care switch, which reads and writes the read
 * config's protect-eyes setting.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ReadConfig;
import com.vellelor.cata.akmh.R;

/** The eye-care setting: the protect-eyes switch. */
public class ActivitySettingProtectEyes extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ReadSettingList constructor installs the content view itself, so no layout is set
        // here.
        new ReadSettingList(this).addSwitch(R.string.setting_protect_eyes, ReadConfig.KEY_PROTECT_EYES,
                ConfigMgr.getInstance().getReadConfig().mProtectEyes);
    }
}
