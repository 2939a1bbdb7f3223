package com.torbedor.iReader.bookshelf.search;

import android.icu.text.Transliterator;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Pinyin of book and folder names for the local shelf search.
 */
public class SearchLocalBookUtil {
    private static Transliterator hanToLatin;

    /**
     * The full pinyin of the name, lower case, without tones or spaces ("文章" gives "wenzhang");
     * characters that are not Han stay as they are, lower-cased. "" for an empty name.
     */
    public static String getPinYin(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder pinyin = new StringBuilder();
        for (String syllable : toSyllables(name)) {
            pinyin.append(syllable);
        }
        return pinyin.toString();
    }

    /**
     * One entry per character of the name: its pinyin syllable for a Han character, else the
     * character itself, all lower case.
     */
    public static String[] toSyllables(String name) {
        String[] syllables = new String[name.length()];
        for (int i = 0; i < name.length(); i++) {
            String ch = name.substring(i, i + 1);
            if (Character.UnicodeScript.of(ch.codePointAt(0)) == Character.UnicodeScript.HAN) {
                ch = transliterator().transliterate(ch).trim();
            }
            syllables[i] = ch.toLowerCase(Locale.ROOT);
        }
        return syllables;
    }

    private static synchronized Transliterator transliterator() {
        if (hanToLatin == null) {
            hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
        return hanToLatin;
    }
}
