package com.bytedance.embedapplog.util;

/**
 * Stand-in for the event SDK's address set (the SDK can't be had): the settings, send and active
 * addresses under one base, which the app builds from its host setting.
 */
public class UriConfig {
    public final String base;

    public UriConfig(String base) {
        this.base = base;
    }

    public String getSettingUri() {
        return base + "/service/2/log_settings/";
    }

    public String[] getSendUris() {
        return new String[]{base + "/service/2/app_log/"};
    }

    public String getActiveUri() {
        return base + "/service/2/app_alert_check/";
    }
}
