/*
 * Resolves by name the resource IDs used for download notifications, passing each lookup to
 * ResourceIds when it is called and caching nothing. Views, the layout, colors and the style are
 * looked up in the app's own package, while the text attributes and status-bar icons come from the
 * platform's android package. Each getter returns 0 when the name cannot be resolved or the lookup
 * throws, so callers must check for 0 before using an ID.
 */
package app.download4;

public class NotificationResIds {


    public static int getDownloadSuccessId() {
        return ResourceIds.getViewId("tt_appdownloader_download_success");
    }

    public static int getNotificationLayoutId() {
        return ResourceIds.getLayoutId("tt_appdownloader_notification_layout");
    }

    public static int getNotificationTitleColorId() {
        return ResourceIds.getColorId("tt_appdownloader_notification_title_color");
    }

    public static int getTextColorId() {
        // This is resolved in the android package, so it yields the framework attribute ID rather
        // than one of the app's own.
        return ResourceIds.getAttrId("textColor", "android");
    }

    public static int getTextSizeId() {
        return ResourceIds.getAttrId("textSize", "android");
    }

    public static int getRootId() {
        return ResourceIds.getViewId("tt_appdownloader_root");
    }

    public static int getNotificationTitleStyleId() {
        return ResourceIds.getStyleId("tt_appdownloader_style_notification_title");
    }

    public static int getDownloadProgressId() {
        return ResourceIds.getViewId("tt_appdownloader_download_progress");
    }

    public static int getDownloadProgressNewId() {
        // This is looked up separately from getDownloadProgressId; either can be 0 independently
        // if the resources lack that name.
        return ResourceIds.getViewId("tt_appdownloader_download_progress_new");
    }

    public static int getDownloadTextId() {
        return ResourceIds.getViewId("tt_appdownloader_download_text");
    }

    public static int getActionId() {
        return ResourceIds.getViewId("tt_appdownloader_action");
    }

    public static int getIconId() {
        return ResourceIds.getViewId("tt_appdownloader_icon");
    }

    public static int getDownloadSizeId() {
        return ResourceIds.getViewId("tt_appdownloader_download_size");
    }

    public static int getDescId() {
        return ResourceIds.getViewId("tt_appdownloader_desc");
    }

    public static int getDownloadSuccessSizeId() {
        return ResourceIds.getViewId("tt_appdownloader_download_success_size");
    }

    public static int getDownloadStatusId() {
        return ResourceIds.getViewId("tt_appdownloader_download_status");
    }

    public static int getNotificationMaterialBackgroundColorId() {
        return ResourceIds.getColorId("tt_appdownloader_notification_material_background_color");
    }

    public static int getDownloadSuccessStatusId() {
        return ResourceIds.getViewId("tt_appdownloader_download_success_status");
    }

    public static int getActionNewBgId() {
        // This goes through getDrawableIdInAppPackage, which wraps the same drawable lookup in a
        // second catch.
        return ResourceIds.getDrawableIdInAppPackage("tt_appdownloader_action_new_bg");
    }

    public static int getStatSysWarningId() {
        // The status-bar icons here and below are resolved against the android package instead of
        // the app package.
        return ResourceIds.getDrawableId("stat_sys_warning", "android");
    }

    public static int getStatSysDownloadId() {
        return ResourceIds.getDrawableId("stat_sys_download", "android");
    }

    public static int getStatSysDownloadDoneId() {
        return ResourceIds.getDrawableId("stat_sys_download_done", "android");
    }
}
