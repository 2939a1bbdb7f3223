/*
 * Builds a settings list in code: three switches, each bound to a read-configuration key with its
 * current value, then one button per rest time, then a done button. A rest button writes the new
 * minutes to the configuration at once, so leaving any other way still keeps that choice.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ReadConfig;
import com.vellelor.cata.akmh.R;

/**
 * My settings: the reading switches and the rest reminder's minutes. Leaving with its button
 * answers RESULT_OK, so the reader reloads the book with them.
 */
public class ActivityMySetting extends ActivityBase {
    /**
     * 0 turns the reminder off; any other value is minutes, for example 30 fills the minutes label
     * with 30.
     */
    public static final int[] REST_MINUTES = {0, 30, 60, 90};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ReadConfig config = ConfigMgr.getInstance().getReadConfig();
        ReadSettingList list = new ReadSettingList(this);
        list.addSwitch(R.string.setting_show_sys_bar, ReadConfig.KEY_ENABLE_SHOW_SYS_BAR, config.mEnableShowSysBar);
        list.addSwitch(R.string.setting_volume_key, ReadConfig.KEY_ENABLE_VOLUME_KEY, config.mEnableVolumeKey);
        list.addSwitch(R.string.setting_protect_eyes, ReadConfig.KEY_PROTECT_EYES, config.mProtectEyes);
        // The final loop variable is captured by each listener, so every button keeps its own
        // value.
        for (final int minutes : REST_MINUTES) {
            Button button = new Button(this);
            button.setText(minutes == 0 ? getString(R.string.setting_rest_off) : getString(R.string.setting_rest_minutes, minutes));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    config.changeRestMindTime(minutes);
                }
            });
            list.list.addView(button);
        }
        Button done = new Button(this);
        done.setText(R.string.setting_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button sets a result; leaving with back gives the caller Android's
                // default RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
            }
        });
        list.list.addView(done);
    }
}
