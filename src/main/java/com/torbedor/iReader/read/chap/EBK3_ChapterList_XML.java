/*
 * Builds an online book's chapter rows from its cached chapter-list XML. init() parses the file
 * with a SAX handler and makes one row per record, named from a resource string. getChapters
 * either returns those rows or parses again. A missing or unreadable file gives an empty list.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.vellelor.cata.akmh.R;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import chapter.update.ChapterCountXmlHandler;

/**
 * An online book's chapter list, from its cached list file (totalRecord chapters, version vs): a
 * row per chapter, counted from 0.
 */
public class EBK3_ChapterList_XML {
    public final BookItem mBook;
    public int mServerChapListVersion;
    public int mLocalChapListVersion;
    public int mChapListPvs;
    public ArrayList<ChapterItem> mChapters = new ArrayList<ChapterItem>();

    public EBK3_ChapterList_XML(BookItem book) {
        mBook = book;
    }

    /** Reads the list file again; no file gives no chapters. */
    public ArrayList<ChapterItem> init() {
        // A new list each time, so a list returned earlier is not changed by a later parse.
        mChapters = new ArrayList<ChapterItem>();
        File file = new File(PATH.getChapListPathName_New(mBook.mBookID));
        if (!file.exists()) {
            return mChapters;
        }
        ChapterCountXmlHandler handler = new ChapterCountXmlHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(file, handler);
        } catch (Exception e) {
            // A parse failure leaves mLocalChapListVersion as it was.
            return mChapters;
        }
        mLocalChapListVersion = handler.vsCount;
        for (int i = 0; i < handler.totalRecordCount; i++) {
            // Row names count from 1, so row 0 is named as chapter 1.
            mChapters.add(newItem(i, APP.getResources().getString(R.string.notes_chapter, i + 1)));
        }
        return mChapters;
    }

    /**
     * Subclasses override this to build their own kind of chapter item for each row.
     */
    protected ChapterItem newItem(int index, String name) {
        return new ChapterItem(index, name, 0);
    }

    public ArrayList<ChapterItem> getChapters(boolean refresh) {
        return refresh ? init() : mChapters;
    }
}
