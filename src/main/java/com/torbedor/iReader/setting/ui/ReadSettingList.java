package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.torbedor.iReader.read.Config.ConfigMgr;

/** The plain page of the reading setting screens: a column of switches, each stored in the read config. */
public class ReadSettingList {
    public final LinearLayout list;

    public ReadSettingList(Activity activity) {
        ScrollView scroll = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        activity.setContentView(scroll);
    }

    /** Adds a switch labelled {@code labelRes} showing {@code on}; a tap stores it under {@code key}. */
    public CheckBox addSwitch(int labelRes, final String key, boolean on) {
        CheckBox box = new CheckBox(list.getContext());
        box.setText(labelRes);
        box.setChecked(on);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                ConfigMgr.getInstance().getReadConfig().changeSwitch(key, checked);
            }
        });
        list.addView(box);
        return box;
    }
}
