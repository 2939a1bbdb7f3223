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

    public static String getBookDir() {
        return dir(getWorkDir() + "books/");
    }

    /** The book name without the quotation marks around it. */
    public static String getBookNameNoQuotation(String name) {
        return name == null ? "" : name.replaceAll("^[\u300a\"\u201c]+|[\u300b\"\u201d]+$", "");
    }

    /** The cache file kept for the book at this path. */
    public static String getBookCachePathNamePostfix(String bookPath) {
        return getCacheDir() + new File(bookPath).getName() + ".cache";
    }
}
