package com.torbedor.iReader.JNI;

import android.text.TextUtils;

import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

import java.util.Locale;

/**
 * Stands in for the Java face of the app's native core library (JNI); here only its pinyin call,
 * answered from the platform's Han-to-Latin transliteration.
 */
public class core {

    /**
     * The initials of the name in pinyin, upper case ("文章" gives "WZ"); other characters
     * stay, upper-cased. "" for an empty name.
     */
    public static String getPinYinStr(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String syllable : SearchLocalBookUtil.toSyllables(name)) {
            if (syllable.length() > 0) {
                initials.append(syllable.charAt(0));
            }
        }
        return initials.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * The text in traditional characters (mode 1) or simplified ones (any other mode), through the
     * platform's Han transliteration.
     */
    public static String convertStrFanJian(String text, int mode) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return android.icu.text.Transliterator.getInstance(mode == 1 ? "Hans-Hant" : "Hant-Hans").transliterate(text);
    }

    /**
     * The version of a serialized EPUB's public resource file: the number on its first line
     * ("version=3"), 0 when it can't be read.
     */
    public static int getSerialEpubPubResVersion(String path) {
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(path))) {
            String line = in.readLine();
            return line == null ? 0 : Integer.parseInt(line.replaceAll("[^0-9]", ""));
        } catch (java.io.IOException | NumberFormatException e) {
            return 0;
        }
    }

    /** A read position in the core's text form: chapter, offset, and whether it is a page. */
    public static String createPosition(int chapter, int offset, boolean page) {
        return chapter + ":" + offset + (page ? ":p" : "");
    }

    /** Writes an EPUB's cover image to the path; false when it has none. */
    public static boolean extractCover(String bookPath, String coverPath) {
        return com.torbedor.iReader.JNI.runtime.LayoutCore.extractCover(bookPath, coverPath);
    }

    /** The contents row of the chapter that shows; none without an open book. */
    public com.torbedor.iReader.JNI.parser.ChapterItem getCatalogItemCur() {
        return null;
    }

    /** Whether the book's file holds the chapter (counted from 0). */
    public static boolean hasChap(String bookFile, int index) {
        com.torbedor.iReader.JNI.runtime.LayoutCore layout = new com.torbedor.iReader.JNI.runtime.LayoutCore();
        return layout.openBook(bookFile, null) == 0 && layout.hasCatalogChapter(index);
    }

    /** The chapter of a read position ("chapter:offset"); 0 for another form. */
    public static int getPositionChapIndex(String position) {
        try {
            return Integer.parseInt(position.substring(0, position.indexOf(':')));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
