package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/**
 * A serialized EPUB's chapter list: its rows are chapters that download one by one.
 */
public class SerializedEpubChapterListXML extends EBK3_ChapterList_XML {
    public SerializedEpubChapterListXML(BookItem book) {
        super(book);
    }

    @Override
    protected ChapterItem newItem(int index, String name) {
        return new SerialEpubChapterItem(index, name);
    }

    /** The list (read again when asked for the reading position's); the position needs no other rows. */
    public ArrayList<ChapterItem> getChapters(boolean isPosition, String position) {
        return getChapters(isPosition);
    }

    /** Whether the book has all its chapters out. */
    public boolean getIsCompleted() {
        return mBook.mBookOverStatus == 1;
    }
}
