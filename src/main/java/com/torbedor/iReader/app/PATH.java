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

    /** The app's internal cache folder. */
    public static String getCacheDirInternal() {
        return dir(APP.getAppContext().getCacheDir().getAbsolutePath() + "/");
    }

    public static String getImageSaveDir() {
        return dir(getWorkDir() + "images/");
    }

    public static String getBookDir() {
        return dir(getWorkDir() + "books/");
    }

    public static String getCoverDir() {
        return dir(getWorkDir() + "covers/");
    }

    /** The cover file kept for the book at that path. */
    public static String getCoverPathName(String bookPath) {
        return getCoverDir() + new File(bookPath).getName() + ".jpg";
    }

    /** The book name without the quotation marks that titles often carry. */
    public static String getBookNameNoQuotation(String name) {
        return name == null ? "" : name.replaceAll("[\"\u300a\u300b\u201c\u201d]", "");
    }
}
