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

    public static String getCoverDir() {
        return dir(getWorkDir() + "covers/");
    }

    /** The cover file that goes with the book file: covers/NAME.jpg, NAME its file name. */
    public static String getCoverPathName(String bookPath) {
        return getCoverDir() + (bookPath == null ? "" : new File(bookPath).getName()) + ".jpg";
    }

    /** The default cover path of a book, the same as getCoverPathName. */
    public static String getBookCoverPath(String bookPath) {
        return getCoverPathName(bookPath);
    }

    /** The name without the book-title brackets 《》 and quotation marks around it. */
    public static String getBookNameNoQuotation(String name) {
        return name == null ? null : name.replaceAll("^[《\"“]+|[》\"”]+$", "");
    }

    public static String getAnnotationDrawingDataBaseDir() {
        return dir(getWorkDir() + "drawings/");
    }
}
