/*
 * Fetches, through DBAdapter, a cursor over the book rows whose shelfhide value is not 1.
 */
package app.bookshelf;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public final class ShelfCursorQuery
{
  public Cursor queryShelfBooks()
  {
    StringBuilder builder = new StringBuilder().append("shelfhide<>1");
    return DBAdapter.getInstance().queryBooks(builder.toString(), null, null);
  }
}
