package com.torbedor.iReader.app;

import java.io.File;

/**
 * The app's folders, each ending in a separator.
 */
public class PATH {

    public static String getWorkDir() {
        return dir(APP.getAppContext().getFilesDir().getAbsolutePath() + "/iReader/");
    }

    public static String getFontDir() {
        return dir(getWorkDir() + "fonts/");
    }

    public static String getCacheDir() {
        return dir(getWorkDir() + "cache/");
    }

    private static String dir(String path) {
        new File(path).mkdirs();
        return path;
    }
}
