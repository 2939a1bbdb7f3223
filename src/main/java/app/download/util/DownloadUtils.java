package app.download.util;

import android.content.Context;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import org.json.JSONObject;

import app.download.ui.AppContext;

/**
 * Download helpers of the ad chain.
 */
public class DownloadUtils {
    /** The page a download's notification opens: "jump_url" in the download's extra JSON. */
    public static String getJumpUrl(DownloadInfo info) {
        try {
            return new JSONObject(info.o000oOoO()).optString("jump_url", null);
        } catch (Exception e) {
            return null;
        }
    }

    /** A failed, paused or cancelled download may start again, and a finished one whose file is gone. */
    public static boolean canRetry(int status, String savePath, String name) {
        if (status == -3) {
            return !download.util.DownloadUtils.isFileExist(savePath, name);
        }
        return status == -1 || status == -2 || status == -4;
    }

    /** With "pause_reserve_on_wifi" set, a reserved download waits for Wi-Fi while there is none. */
    public static boolean isWifiReserveEnabled(Context context) {
        return AppContext.getConfigJson().optInt("pause_reserve_on_wifi") == 1
                && !download.util.DownloadUtils.isWifiConnected(context);
    }
}
