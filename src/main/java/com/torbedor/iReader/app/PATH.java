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

    /** Where a CHM book's contents file (.hhc) is kept. */
    public static String getHHCFilePathName(String bookPath) {
        return getCacheDir() + new File(bookPath).getName() + ".hhc";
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

    public static String getDownloadDir() {
        return dir(getWorkDir() + "download/");
    }

    public static String getBackupDir() {
        return dir(getWorkDir() + "backup/");
    }

    /** Where backup and restore keep the settings' zip. */
    public static String getConfigZipFile_Baidu() {
        return getBackupDir() + "config.zip";
    }

    /** The web pages' cached CSS and JS. */
    public static String getWebViewCacheDir() {
        return dir(getCacheDir() + "webview/");
    }

    /** A magazine's recommendation folder (its versions in numbered folders). */
    public static String getBookRecomendPath(String bookPath) {
        return dir(getWorkDir() + "recommend/" + new File(bookPath).getName() + "/");
    }

    /** The marker that the magazine's recommendations are to be deleted. */
    public static String getBookRecomendDelSignalFile(String bookPath) {
        return getBookRecomendPath(bookPath) + "delete";
    }

    public static String getCoverDir() {
        return dir(getWorkDir() + "covers/");
    }

    /** The cover image kept for a book file: its name in the covers folder. */
    public static String getCoverPathName(String bookPath) {
        return getCoverDir() + new File(bookPath).getName() + ".jpg";
    }

    /** The cached chapter list of an online book. */
    public static String getChapListPathName_New(int bookId) {
        return dir(getWorkDir() + "chaplist/") + bookId + ".xml";
    }

    /** Where files that other apps share with this one (content links) are copied. */
    public static File getDuplicatesDir() {
        return new File(dir(getWorkDir() + "duplicates/"));
    }

    /** Whether the path lies in the app's own storage (its data or its external files folder). */
    public static boolean isSandBox(String path) {
        if (path == null) {
            return false;
        }
        String pkg = APP.getAppContext().getPackageName();
        return path.contains("/Android/data/" + pkg + "/") || path.contains("/data/" + pkg + "/")
                || path.contains("/user/0/" + pkg + "/");
    }

    /** The book name without the quotation marks around it. */
    public static String getBookNameNoQuotation(String name) {
        return name == null ? "" : name.replaceAll("^[\u300a\"\u201c]+|[\u300b\"\u201d]+$", "");
    }

    /** The cache file kept for the book at this path. */
    public static String getBookCachePathNamePostfix(String bookPath) {
        return getCacheDir() + new File(bookPath).getName() + ".cache";
    }

    /** The default cover path of a book, the same as getCoverPathName. */
    public static String getBookCoverPath(String bookPath) {
        return getCoverPathName(bookPath);
    }

    public static String getAnnotationDrawingDataBaseDir() {
        return dir(getWorkDir() + "drawings/");
    }

    /** The user's head picture, as picked on the device. */
    public static String getUsrHeadPicPath(String userId) {
        return dir(getWorkDir() + "head/") + userId + ".jpg";
    }

    /** A chapter of an online EBK3 book, downloaded by itself; named by its index. */
    public static String getChapPathName(int bookId, int chapIndex) {
        return dir(getWorkDir() + "chap/" + bookId + "/") + chapIndex + ".chap";
    }

    /** Where the reader's notes are exported. */
    public static String getNoteBook() {
        return dir(getWorkDir() + "NoteBook/");
    }

    /** The chapter-end gift block's images: backgrounds, avatars, gifts and icons. */
    public static String getChapGiftDir() {
        return dir(getWorkDir() + "chapgift/");
    }

    /** The start of a serialized EPUB's public resource file names; the version follows. */
    public static final String PUB_RES_PREFIX = "pubres_";

    /** The folder of a serialized EPUB: its book file (header), resources, chapters and keys. */
    public static String getSerializedEpubBookDir(int bookId) {
        return dir(getWorkDir() + "serialized/" + bookId + "/");
    }

    /** The book's file name as the shelf keeps it: the name with the .epub extension. */
    public static String getRealSerializedepubBookName(String bookName) {
        String name = getBookNameNoQuotation(bookName).replaceAll("[\\\\/:*?\"<>|]", "_");
        return name.toLowerCase().endsWith(".epub") ? name : name + ".epub";
    }

    public static String getSerializedEpubResPathName(int bookId, int version) {
        return getSerializedEpubBookDir(bookId) + PUB_RES_PREFIX + version;
    }

    /** The zip of a book's header, public resources and chapter list. */
    public static String getSerializedEpubPreResPathName(int bookId) {
        return getSerializedEpubBookDir(bookId) + "prezip.zip";
    }

    public static String getSerializedEpubChapPathName(int bookId, int chapterId) {
        return getSerializedEpubBookDir(bookId) + chapterId + ".chap";
    }

    /** A comic's folder: its chapter files, chapter heads and page images, by chapter. */
    public static String getCartoonDir(String bookId) {
        return dir(getWorkDir() + "cartoon/" + bookId + "/");
    }

    /** A comic chapter's file (the downloaded chapter: its pages in one container). */
    public static String getPaintPath(String bookId, String chapterId) {
        return getCartoonDir(bookId) + chapterId + ".paint";
    }

    /** A comic chapter's head file (its pages' list). */
    public static String getCartoonPaintHeadPath(String bookId, String chapterId) {
        return getCartoonDir(bookId) + chapterId + ".head";
    }

    /** One page image of a comic chapter read online. */
    public static String getPaintPagePath(String bookId, String chapterId, String pageIndex) {
        return dir(getCartoonDir(bookId) + chapterId + "/") + pageIndex + ".img";
    }

    /** The folder of the comics' kept page addresses (icu_ files). */
    public static String getPaintHeadURLDir() {
        return dir(getWorkDir() + "cartoon/urls/");
    }

    /** The chapter id in a chapter file's name (as getPaintPath and the chapter caches name them); -1 when none. */
    public static int getChapIDByChapPathName(String path) {
        if (path == null) {
            return -1;
        }
        String name = new File(path).getName();
        int dot = name.indexOf('.');
        try {
            return Integer.parseInt(dot < 0 ? name : name.substring(0, dot));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
