/*
 * Turns the rows of a bookshelf cursor into a list of BookHolder objects. The row data and column
 * indexes come from the BookshelfCursor superclass. toBookList walks every cached row and copies
 * its columns into a holder. It fills in blank pinyin and a missing cover path, attaches a
 * download status, and drops rows of type 13 or rows with no name.
 */
package app.bookshelf.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.List;

import app.book.BookHolder;
import app.book.BookStatus;

import app.bookshelf.BookshelfCursor;

import app.util.StringUtil;

public class BookListCursor extends BookshelfCursor {


    /**
     * The cursor goes to BookshelfCursor, which supplies mCursor and the column indexes (mIdColumn
     * and the rest) read in toBookList.
     */
    public BookListCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads positions 0 to getCachedCount()-1. If reading a row throws, the exception is swallowed
     * and the partly filled holder still goes through the status and name steps below.
     */
    public List<BookHolder> toBookList(int pageCount){
        List<BookHolder> holders = new ArrayList<BookHolder>();
        BookHolder holder;
        for (int i = 0; i < getCachedCount(); i++) {
            holder = new BookHolder();
            try {
                mCursor.moveToPosition(i);
                holder.id = mCursor.getInt(mIdColumn);
                holder.bookName = mCursor.getString(mNameColumn);
                holder.bookType = mCursor.getInt(mTypeColumn);
                // A type-13 row hits continue before the status and name steps, so it never
                // reaches the result.
                if (holder.bookType == 13)
                    continue;
                // coverUpdated is true only when the user-defined cover flag is 0.
                holder.coverUpdated = mCursor.getInt(mCoverUserDefColumn) == 0;
                holder.coverPath = mCursor.getString(mCoverPathColumn);
                holder.bookPath = mCursor.getString(mPathColumn);
                holder.pinYin = mCursor.getString(mPinyinColumn);
                // A null or empty value becomes "", and the same happens for quanPin below.
                if (TextUtils.isEmpty(holder.pinYin)) {
                    holder.pinYin = "";
                }
                holder.quanPin = mCursor.getString(mExt3Column);
                if (TextUtils.isEmpty(holder.quanPin)) {
                    holder.quanPin = "";
                }
                holder.bookId = mCursor.getInt(mBookIdColumn);
                holder.newChapter = false;
                // Any count above zero marks the book as having new chapters.
                if (mCursor.getInt(mNewChapCountColumn) > 0) {
                    holder.newChapter = true;
                }
                holder.author = mCursor.getString(mAuthorColumn);
                holder.readSummary = mCursor.getString(mReadSummaryColumn);
                holder.readPosition = mCursor.getString(mReadPositionColumn);
                holder.readPercent = mCursor.getString(mReadPercentColumn);
                // A cover path is built from the book path only when none is stored and the file
                // name without its extension is non-empty.
                if (TextUtils.isEmpty(holder.coverPath)
                        && !TextUtils.isEmpty(FILE.getNameNoPostfix(holder.bookPath)))
                    holder.coverPath = PATH.getCoverPathName(holder.bookPath);
                // This column is looked up by name on every row, unlike the cached superclass
                // indexes.
                int index = mCursor.getColumnIndex("downtotalsize");
                holder.totalSize = mCursor.getInt(index);
                holder.chapterCount = mCursor.getInt(mExt2Column);
            } catch (Exception e) {
            }

            // Only rows with a nonzero bookId look up download info by book path; the others get a
            // fresh default BookStatus.
            if (holder.bookId != 0) {
                holder.status = getDownloadInfo(holder.bookPath);
            } else {
                holder.status = new BookStatus();
            }

            // Holders with an empty name are discarded, and kept names pass through
            // getBookNameNoQuotation.
            if (!StringUtil.isEmpty(holder.bookName)) {
                holder.bookName = PATH.getBookNameNoQuotation(holder.bookName);
                holders.add(holder);
            }
        }
        return holders;
    }
}
