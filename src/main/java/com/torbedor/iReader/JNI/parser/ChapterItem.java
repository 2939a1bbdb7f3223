package com.torbedor.iReader.JNI.parser;

/**
 * A row of a book's contents: its chapter index (the id), its title and its depth (0 the top).
 */
public class ChapterItem {
    public int mId;
    public String mName;
    public int mLevel;

    public ChapterItem() {
    }

    public ChapterItem(int id, String name, int level) {
        mId = id;
        mName = name;
        mLevel = level;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
