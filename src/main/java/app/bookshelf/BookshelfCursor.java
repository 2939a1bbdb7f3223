/*
 * Wraps a book-list database cursor for a shelf grid. Column indexes are resolved once, when the
 * object is built, and rows are then read into BookHolder objects on demand. getBooks walks a
 * clamped range of rows and fills each holder. For rows with a non-zero book id, it also attaches
 * download progress, looked up by file path through getDownloadInfo. The grid's column and row
 * counts are set separately and only affect getPageCount. A cursor swapped in with setCursor keeps
 * the indexes resolved at construction, so it must have the same column layout.
 */
package app.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import app.book.BookHolder;
import app.book.BookStatus;

import download.DownloadManager;

/**
 * 手机书架,异常容错设计
 */
public class BookshelfCursor
{
    /**
     * May be null; getCursorCount then reports 0 and getBooks returns an empty list.
     */
    public Cursor mCursor;

    /**
     * Indexes come from getColumnIndex, so a column absent from the cursor gives -1.
     */
    public int mPathColumn;
    public int mNameColumn;
    public int mTypeColumn;
    public int mAuthorColumn;
    public int mIdColumn;
    public int mCoverPathColumn;
    public int mCoverUserDefColumn;
    public int mBookIdColumn;
    public int mNewChapCountColumn;
    public int mPinyinColumn;
    public int mExt3Column;
    public int mReadSummaryColumn;
    public int mReadPositionColumn;
    public int mReadPercentColumn;

    public int mExt2Column;

    /**
     * Row count cached at construction or by setCursor, whereas getCursorCount asks the cursor
     * each time.
     */
    public int mCount;

    public int mColCount;
    public int mRowCount;

    /**
     * Delegates to the cursor-only constructor; the context is not stored.
     */
    public BookshelfCursor(Context context, Cursor cursor)
    {
        this(cursor);
    }

    public void setCursor(Cursor cursor)
    {
        mCursor = cursor;
        mCount = getCursorCount();
    }

    public int getCachedCount()
    {
        return mCount;
    }

    /**
     * Returns the larger of the row count and one full grid, so a nearly empty shelf still fills a
     * page: 3 columns by 3 rows with 4 books gives 9, while 12 books gives 12.
     */
    public int getPageCount()
    {
        if (getCursorCount() < mColCount * mRowCount)
        {
            return mColCount * mRowCount;
        }
        else
        {
            return getCursorCount();
        }
    }

    public Cursor getCursor()
    {
        return mCursor;
    }

    public int getColCount()
    {
        return mColCount;
    }

    public int getCursorCount()
    {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public int getRowCount()
    {
        return mRowCount;
    }

    /**
     * Returns holders for rows start through start+count-1, with end clamped to the last row: with
     * 10 rows, start 6 and count 10 give end 15, clamped to 9, so 4 holders. A start past the last
     * row yields an empty list.
     */
    public List<BookHolder> getBooks(int start, int count)
    {
        int end = start + count - 1;
        List<BookHolder> books = new ArrayList<>();
        if (end >= getCursorCount())
        {
            end = getCursorCount() - 1;
        }

        for (int i = start; i <= end; i++)
        {
            BookHolder book = new BookHolder();
            // Any exception while moving to or reading a row is logged, and the partly filled
            // holder is still added.
            try
            {
                mCursor.moveToPosition(i);
                book.id = mCursor.getInt(mIdColumn);
                book.bookName = mCursor.getString(mNameColumn);
                book.bookType = mCursor.getInt(mTypeColumn);
                book.coverUpdated = mCursor.getInt(mCoverUserDefColumn) == 0;
                book.coverPath = mCursor.getString(mCoverPathColumn);
                book.bookPath = (mCursor.getString(mPathColumn));
                book.bookId = mCursor.getInt(mBookIdColumn);
                book.newChapter = false;
                if (mCursor.getInt(mNewChapCountColumn) > 0)
                {
                    book.newChapter = true;
                }
                book.author = mCursor.getString(mAuthorColumn);
                book.readSummary = mCursor.getString(mReadSummaryColumn);
                book.readPosition = mCursor.getString(mReadPositionColumn);
                book.readPercent = mCursor.getString(mReadPercentColumn);
                // With no stored cover and a book path whose name without extension is non-empty,
                // the cover path is derived from the book path.
                if (TextUtils.isEmpty(book.coverPath) && !TextUtils.isEmpty(FILE.getNameNoPostfix(book.bookPath)))
                {
                    book.coverPath = PATH.getCoverPathName(book.bookPath);
                }
                book.chapterCount = mCursor.getInt(mExt2Column);
            }
            catch (Exception e)
            {
                LOG.e(e);
            }

            // A book id of 0 gets a default status with no download lookup; this includes a row
            // whose read failed before bookId was set.
            if (book.bookId != 0)
            {
                book.status = getDownloadInfo(book.bookPath);
            }
            else
            {
                book.status = new BookStatus();
            }

            books.add(book);
        }
        return books;
    }

    /**
     * Builds a status keyed by the path's hash code. When the download manager knows the path, it
     * fills progress as a fraction of bytes and copies the download status; an unknown path gets
     * the bare status.
     */
    public BookStatus getDownloadInfo(String bookPath)
    {
        BookStatus status = new BookStatus(bookPath.hashCode());
        DOWNLOAD_INFO downloadInfo;
        downloadInfo = DownloadManager.getInstance().getDownloadInfo(bookPath);

        if (downloadInfo == null)
        {
            return status;
        }

        // Guards the division, because with float arithmetic a zero total would give NaN or
        // infinity. 512 of 2048 bytes gives 0.25.
        if (downloadInfo.fileTotalSize == 0)
        {
            status.progress = 0;
        }
        else
        {
            status.progress = ((float) downloadInfo.fileCurrSize / downloadInfo.fileTotalSize);
        }

        status.downloadStatus = downloadInfo.downloadStatus;
        return status;
    }

    public void setColCount(int colCount)
    {
        mColCount = colCount;
    }

    public void setRowCount(int rowCount)
    {
        mRowCount = rowCount;
    }

    /**
     * A null cursor leaves every column index and mCount at 0.
     */
    public BookshelfCursor(Cursor cursor)
    {
        mCursor = cursor;
        if (mCursor != null)
        {
            mNameColumn = mCursor.getColumnIndex("name");
            mIdColumn = mCursor.getColumnIndex("_id");
            mCoverPathColumn = mCursor.getColumnIndex("coverpath");
            mTypeColumn = mCursor.getColumnIndex("type");
            mCoverUserDefColumn = mCursor.getColumnIndex("coverusedef");
            mPathColumn = mCursor.getColumnIndex("path");
            mBookIdColumn = mCursor.getColumnIndex("bookid");
            mNewChapCountColumn = mCursor.getColumnIndex("newchapcount");
            mPinyinColumn = mCursor.getColumnIndex("pinyin");
            mExt3Column = mCursor.getColumnIndex("ext_txt3");
            mAuthorColumn = mCursor.getColumnIndex("author");
            mReadSummaryColumn = mCursor.getColumnIndex("readsummary");
            mReadPercentColumn = mCursor.getColumnIndex("readpercent");
            mReadPositionColumn = mCursor.getColumnIndex("readposition");
            mExt2Column = mCursor.getColumnIndex("ext_int2");
            mCount = mCursor.getCount();
        }
    }
}
