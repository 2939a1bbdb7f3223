package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The comic reader's modes and flags. A comic's display mode is a set of the modes it supports:
 * 1 pages in portrait, 2 a list in portrait, 4 pages in landscape, 8 a list in landscape (0, a
 * strip comic: the list). The mode picked for each orientation is kept; one the comic doesn't
 * support falls back to its pages, else its list.
 */
public class CartoonHelper {
    public static final int MODE_PORTRAIT_PAGE = 1;
    public static final int MODE_PORTRAIT_LIST = 2;
    public static final int MODE_LANDSCAPE_PAGE = 4;
    public static final int MODE_LANDSCAPE_LIST = 8;
    private static final String KEY_PORTRAIT_MODE = "cartoon_portrait_mode";
    private static final String KEY_LANDSCAPE_MODE = "cartoon_landscape_mode";
    private static final String KEY_NET_ALERT = "cartoon_net_alert";
    private static final String KEY_REVERSED = "cartoon_chapter_reversed_";

    private static boolean sFromOnline;
    private static boolean sReading;
    private static Object sCallback;
    private static CartoonHeadResult sPendingHead;
    private static final List<CartoonDownloadResult> sPendingDownloads = new ArrayList<>();

    public static boolean hasFlag(int displayMode, int mode) {
        return (displayMode & mode) == mode;
    }

    public static boolean isModeSupported(int displayMode, int mode) {
        return hasFlag(displayMode, mode);
    }

    /** The mode in force: the kept one for the orientation when the comic supports it. */
    public static int getViewType(int displayMode, int cartoonType, boolean portrait) {
        int page = portrait ? MODE_PORTRAIT_PAGE : MODE_LANDSCAPE_PAGE;
        int list = portrait ? MODE_PORTRAIT_LIST : MODE_LANDSCAPE_LIST;
        int kept = SPHelper.getInstance().getInt(portrait ? KEY_PORTRAIT_MODE : KEY_LANDSCAPE_MODE, 0);
        if (displayMode == 0) {
            return list;
        }
        if (kept != 0 && hasFlag(displayMode, kept)) {
            return kept;
        }
        return hasFlag(displayMode, page) ? page : list;
    }

    public static int getContentMode(int displayMode, int cartoonType, boolean portrait) {
        return getViewType(displayMode, cartoonType, portrait);
    }

    /** Whether the comic shows in pages (the pager) rather than a list. */
    public static boolean isPageMode(int cartoonType, int displayMode, boolean portrait) {
        int mode = getViewType(displayMode, cartoonType, portrait);
        return mode == MODE_PORTRAIT_PAGE || mode == MODE_LANDSCAPE_PAGE;
    }

    public static boolean isModeOn(int cartoonType, int displayMode, boolean portrait) {
        return isPageMode(cartoonType, displayMode, portrait);
    }

    /** Whether the comic reads in portrait: it has a portrait mode, or is a strip. */
    public static boolean isPortraitMode(int displayMode) {
        return displayMode == 0 || hasFlag(displayMode, MODE_PORTRAIT_PAGE) || hasFlag(displayMode, MODE_PORTRAIT_LIST);
    }

    public static void saveMode(boolean portrait, int displayMode, int mode) {
        if (hasFlag(displayMode, mode)) {
            SPHelper.getInstance().setInt(portrait ? KEY_PORTRAIT_MODE : KEY_LANDSCAPE_MODE, mode);
        }
    }

    /** Whether a chapter to be bought turns its pages left and right. */
    public static boolean isLeftRightChapter(JSONObject chapterData) {
        return chapterData != null && chapterData.optBoolean("leftRight");
    }

    public static boolean isReversed(String cartoonId) {
        return SPHelper.getInstance().getBoolean(KEY_REVERSED + cartoonId, false);
    }

    public static void setReversed(String cartoonId, boolean reversed) {
        SPHelper.getInstance().setBoolean(KEY_REVERSED + cartoonId, reversed);
    }

    public static boolean isFromOnline() {
        return sFromOnline;
    }

    public static void setFromOnline(boolean fromOnline) {
        sFromOnline = fromOnline;
    }

    public static void setReading(boolean reading) {
        sReading = reading;
    }

    /** Whether the comic being read is on the shelf (only while a shelf comic is read). */
    public static boolean isInShelf() {
        return sReading && !sFromOnline;
    }

    public static boolean isShelfSupported() {
        return true;
    }

    public static boolean isShelfAddEnabled() {
        return true;
    }

    /** The mobile-data alert: on mobile data, pages wait for the reader's answer. */
    public static boolean isWaitForNetwork() {
        return SPHelper.getInstance().getBoolean(KEY_NET_ALERT, true) && Device.getNetType() == Device.NET_MOBILE;
    }

    public static void setNetAlertEnabled(boolean enabled) {
        SPHelper.getInstance().setBoolean(KEY_NET_ALERT, enabled);
    }

    public static void setCallback(Object callback) {
        sCallback = callback;
    }

    public static CartoonHeadResult getPendingHeadResult() {
        return sPendingHead;
    }

    public static void setPendingHead(CartoonHeadResult head) {
        sPendingHead = head;
    }

    /** Page results that came while the reader was away, in order. */
    public static List<CartoonDownloadResult> takePendingDownloads() {
        synchronized (sPendingDownloads) {
            return new ArrayList<>(sPendingDownloads);
        }
    }

    public static void clearPendingDownloads() {
        synchronized (sPendingDownloads) {
            sPendingDownloads.clear();
        }
    }

    public static void reset() {
        sPendingHead = null;
        sCallback = null;
        clearPendingDownloads();
    }
}
