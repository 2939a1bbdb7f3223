package com.torbedor.iReader.bookshelf.item;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import app.book.BookFile;

/**
 * A local file as a book: its path and, from its extension, its book type.
 */
public class FileItem implements BookFile {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TXT = 1;
    public static final int TYPE_UMD = 2;
    public static final int TYPE_CHM = 6;
    public static final int TYPE_PDF = 7;
    public static final int TYPE_HTML = 8;
    public static final int TYPE_EPUB = 12;
    public static final int TYPE_OFFICE = 14;
    public static final int TYPE_HWN = 15;

    public File mFile;
    /** The file's name, and its name without the extension. */
    public String mFileName;
    public String mTitle;
    /** Checked for adding to the shelf. */
    public boolean mSelected;
    /** A folder when the item was made (a list row stays one when the folder goes). */
    public boolean mDirectory;
    /** A label row of the file list (a letter, or the folders), titled mTitle, with no file. */
    public boolean mLabel;

    public FileItem(File file) {
        mFile = file;
        mFileName = file.getName();
        mDirectory = file.isDirectory();
        mTitle = mFileName.lastIndexOf('.') > 0 ? mFileName.substring(0, mFileName.lastIndexOf('.')) : mFileName;
    }

    public static FileItem newLabel(String title) {
        FileItem label = new FileItem(new File(title));
        label.mLabel = true;
        return label;
    }

    public boolean isLabel() {
        return mLabel;
    }

    public boolean isDirectory() {
        return !mLabel && mDirectory;
    }

    /** Items are the same file when their paths are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FileItem && ((FileItem) o).mLabel == mLabel && ((FileItem) o).getFullPath().equals(getFullPath());
    }

    @Override
    public int hashCode() {
        return getFullPath().hashCode();
    }

    /** Folders first, then by title, ignoring case. */
    public static class NameComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.mTitle.compareToIgnoreCase(b.mTitle);
        }
    }

    /** Folders first, then the newest first. */
    public static class TimeComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return Long.compare(b.mFile.lastModified(), a.mFile.lastModified());
        }
    }

    /** Folders first, then by extension, then by name. */
    public static class TypeComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem a, FileItem b) {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            int byType = ext(a).compareToIgnoreCase(ext(b));
            return byType != 0 ? byType : new NameComparator().compare(a, b);
        }

        private static String ext(FileItem item) {
            int dot = item.mFileName.lastIndexOf('.');
            return dot < 0 ? "" : item.mFileName.substring(dot + 1);
        }
    }

    /** The book type for a file extension (without the dot, any case). */
    public static int getBookType(String ext) {
        if (ext == null) {
            return TYPE_UNKNOWN;
        }
        switch (ext.toLowerCase(Locale.US)) {
            case "txt":
                return TYPE_TXT;
            case "umd":
                return TYPE_UMD;
            case "chm":
                return TYPE_CHM;
            case "pdf":
                return TYPE_PDF;
            case "htm":
            case "html":
                return TYPE_HTML;
            case "epub":
                return TYPE_EPUB;
            case "doc":
            case "docx":
            case "xls":
            case "xlsx":
            case "ppt":
            case "pptx":
            case "wps":
                return TYPE_OFFICE;
            case "hwn":
                return TYPE_HWN;
            default:
                return TYPE_UNKNOWN;
        }
    }

    @Override
    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public String getFullPath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public int getBookType() {
        String name = mFile.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? TYPE_UNKNOWN : getBookType(name.substring(dot + 1));
    }

    @Override
    public boolean isHWN() {
        return getBookType() == TYPE_HWN;
    }

    @Override
    public boolean isHTML() {
        return getBookType() == TYPE_HTML;
    }

    @Override
    public boolean isPDF() {
        return getBookType() == TYPE_PDF;
    }

    @Override
    public boolean isOffice() {
        return getBookType() == TYPE_OFFICE;
    }

    @Override
    public boolean isCHM() {
        return getBookType() == TYPE_CHM;
    }

    public boolean isEpub() {
        return getBookType() == TYPE_EPUB;
    }
}
