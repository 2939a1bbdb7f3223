package com.torbedor.iReader.JNI.parser;

/**
 * A chapter of a serialized EPUB, whose chapters are files of their own that download one by one.
 */
public class SerialEpubChapterItem extends ChapterItem {
    public SerialEpubChapterItem(int id, String name) {
        super(id, name, 0);
    }
}
