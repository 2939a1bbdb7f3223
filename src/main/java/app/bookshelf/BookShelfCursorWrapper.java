/*
 * Wraps a database cursor of bookshelf rows and turns a row into a FolderInfo shelf item. Column
 * indexes are looked up once, in the constructor, and getShelfItemAt reads rows through them.
 * setCursor swaps the cursor without looking them up again, so a replacement cursor must keep the
 * same column layout. Position and total count are plain values that callers set and read back.
 * getDownloadProgress asks DownloadManager for a path's download and reports its progress as a
 * BookStatus.
 */
package app.bookshelf;

import android.content.Context;
import android.database.Cursor;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import app.book.BookStatus;
import download.DownloadManager;

public class BookShelfCursorWrapper
{
  public int position;
  public int totalCount;
  public Cursor cursor;
  /**
   * Each column index holds -1 when the cursor lacks that column, and 0 when the wrapper was built
   * without a cursor.
   */
  public int nameColumn;
  public int idColumn;
  public int coverPathColumn;
  public int typeColumn;
  public int coverUseDefColumn;
  public int pathColumn;
  public int bookIdColumn;
  public int newChapterCountColumn;
  public int authorColumn;
  public int readSummaryColumn;
  public int readPercentColumn;
  public int readPositionColumn;
  public int classColumn;
  public int shelfItemIdColumn;
  public int shelfItemTypeColumn;
  public int shelfItemOrderColumn;
  public int shelfItemOrderInFolderColumn;
  public int shelfItemClassColumn;

  /**
   * The context is not used; construction is the same as with the cursor alone.
   */
  public BookShelfCursorWrapper(Context context, Cursor cursor)
  {
    this(cursor);
  }

  public BookShelfCursorWrapper(Cursor cursor)
  {
    this.cursor = cursor;
    // With a null cursor every column index keeps its default of 0.
    if (this.cursor != null)
    {
      this.nameColumn = this.cursor.getColumnIndex("name");
      this.idColumn = this.cursor.getColumnIndex("_id");
      this.coverPathColumn = this.cursor.getColumnIndex("coverpath");
      this.typeColumn = this.cursor.getColumnIndex("type");
      this.coverUseDefColumn = this.cursor.getColumnIndex("coverusedef");
      this.pathColumn = this.cursor.getColumnIndex("path");
      this.bookIdColumn = this.cursor.getColumnIndex("bookid");
      this.newChapterCountColumn = this.cursor.getColumnIndex("newchapcount");
      this.authorColumn = this.cursor.getColumnIndex("author");
      this.readSummaryColumn = this.cursor.getColumnIndex("readsummary");
      this.readPercentColumn = this.cursor.getColumnIndex("readpercent");
      this.readPositionColumn = this.cursor.getColumnIndex("readposition");
      this.classColumn = this.cursor.getColumnIndex("class");
      this.shelfItemIdColumn = this.cursor.getColumnIndex("shelfItemId");
      this.shelfItemTypeColumn = this.cursor.getColumnIndex("shelfItemType");
      this.shelfItemOrderColumn = this.cursor.getColumnIndex("shelfItemOrder");
      this.shelfItemOrderInFolderColumn = this.cursor.getColumnIndex("shelfItemOrderInFolder");
      this.shelfItemClassColumn = this.cursor.getColumnIndex("shelfItemClass");
    }
  }

  public Cursor getCursor()
  {
    return this.cursor;
  }

  /**
   * A missing cursor counts as one row, which getShelfItemAt fills with a type 5 item.
   */
  public int getCursorCount()
  {
    if (this.cursor != null)
      return this.cursor.getCount();
    return 1;
  }

  public int getPosition()
  {
    return this.position;
  }

  /**
   * Progress is a fraction from 0 to 1: 512 of 2048 bytes gives 0.25. The float cast matters,
   * since integer division would give 0. A zero total size reports 0 instead of dividing. With no
   * download info the status keeps only the path's hash code.
   */
  public BookStatus getDownloadProgress(String path)
  {
    BookStatus status = new BookStatus(path.hashCode());
    DOWNLOAD_INFO info = DownloadManager.getInstance().getDownloadInfo(path);
    if (info == null)
      return status;
    int fileTotalSize = info.fileTotalSize;
    if (fileTotalSize == 0)
      status.progress = 0.0F;
    else
      status.progress = (float) info.fileCurrSize / fileTotalSize;
    status.downloadStatus = info.downloadStatus;
    return status;
  }

  public FolderInfo getShelfItemAt(int position)
  {
    if (this.cursor == null)
    {
      FolderInfo folderInfo = new FolderInfo();
      folderInfo.type = 5;
      return folderInfo;
    }
    // Positions past the end are clamped to the last row: with 3 rows, position 7 reads row 2.
    // With an empty cursor the index becomes -1, moveToPosition fails and the result is null; a
    // negative position also fails.
    int index = position >= this.cursor.getCount() ? this.cursor.getCount() - 1 : position;
    boolean moved = this.cursor.moveToPosition(index);
    FolderInfo folderInfo = null;
    if (moved)
    {
      try
      {
        FolderInfo item = new FolderInfo();
        item.itemId = this.cursor.getInt(this.shelfItemIdColumn);
        item.type = this.cursor.getInt(this.shelfItemTypeColumn);
        item.itemOrder = this.cursor.getInt(this.shelfItemOrderColumn);
        item.orderInFolder = this.cursor.getInt(this.shelfItemOrderInFolderColumn);
        item.folderName = this.cursor.getString(this.shelfItemClassColumn);
        folderInfo = item;
      }
      catch (Exception e)
      {
        // an unreadable row yields null
      }
    }
    return folderInfo;
  }

  public int getTotalCount()
  {
    return this.totalCount;
  }

  public void setCursor(Cursor newCursor)
  {
    Cursor oldCursor = this.cursor;
    // The old cursor is closed only when it is a different object that is still open, so passing
    // in the current cursor leaves it usable.
    if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed())
      this.cursor.close();
    this.cursor = newCursor;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public void setTotalCount(int totalCount)
  {
    this.totalCount = totalCount;
  }
}
