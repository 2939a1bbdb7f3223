package com.torbedor.iReader.read.ui;

import android.app.Activity;

/**
 * The text reader's screen; the keys of the extras it opens a book with.
 */
public class Activity_BookBrowser_TXT extends Activity {
    public static final String EXTRA_OPEN_FLAG = "openFlag";
    public static final String EXTRA_OPEN_POSITION = "openPosition";
    public static final String EXTRA_OPEN_OFFSET = "openOffset";
    public static final String EXTRA_OPEN_TAG = "openTag";
    public static final String EXTRA_OPEN_TYPE = "openType";
    public static final String EXTRA_OPEN_SOURCE = "openSource";
    public static final String EXTRA_OPEN_PARAMS = "openParams";
    public static boolean sOpenFromWelcome;
}
