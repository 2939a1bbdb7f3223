/*
 * Builds the shelf item table once from the booklist table when that table is missing.
 * ensureShelfTable checks whether the table exists, runs populateShelf if not, and then asks
 * ShelfSyncManager to sync if syncNeeded is true. populateShelf creates the table and walks books
 * from the most recently read. It adds a folder entry the first time a class name appears, an
 * entry of type 3 for each book in a folder, and a shelf-level entry for each book without a real
 * class.
 */
package app.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;

import app.shelf.ShelfSyncManager;

public class ShelfItemInitializer {
    public ShelfItemInitializer() {
    }

    public static void ensureShelfTable(boolean syncNeeded) {
        if (!DBAdapter.getInstance().queryShelfItemTableExist()) {
            new ShelfItemInitializer().populateShelf();
            if (syncNeeded) {
                ShelfSyncManager.getInstance().syncShelf();
            }
        }
    }

    public void populateShelf() {
        // If the table cannot be created, nothing is inserted.
        if (!DBAdapter.getInstance().createShelfItem()) {
            return;
        }
        Cursor cursor = null;
        // Last order used inside each folder, keyed by folder name
        LinkedHashMap folderOrders = new LinkedHashMap();
        try {
            cursor = DBAdapter.getInstance().execRawQuery("select * from booklist order by readlasttime desc");
            ContentValues contentValues = new ContentValues();
            if (cursor != null && cursor.getCount() > 0) {
                // One counter orders both folder entries and plain shelf books, so they get rising
                // orders in read-time order. The first folder seen gets 1000001, and the next
                // unfoldered book gets 1000002.
                int folderIndex = 1000000;
                while (cursor.moveToNext()) {
                    boolean isFolder = false;
                    String folder = cursor.getString(cursor.getColumnIndex("class"));
                    // An empty class, the string "0" and the two reserved class names are treated
                    // as no folder.
                    if (!TextUtils.isEmpty(folder) && !"全部图书".equals(folder) && !"0".equals(folder) && !"书架".equals(folder)) {
                        isFolder = true;
                    }
                    if (isFolder) {
                        if (!folderOrders.containsKey(folder)) {
                            folderIndex++;
                            DBAdapter.getInstance().insertShelfItem(-1L, 2, folderIndex, -1, folder);
                        }
                        int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                        String folderName = cursor.getString(cursor.getColumnIndex("class"));
                        int folderOrder;
                        // The map holds the last order used in each folder, so a folder's books
                        // get 1000000, 1000001 and so on in read-time order.
                        if (folderOrders.get(folder) == null) {
                            folderOrder = 1000000;
                        } else {
                            folderOrder = ((Integer) folderOrders.get(folder)) + 1;
                        }
                        DBAdapter.getInstance().insertShelfItem(bookId, 3, -1, folderOrder, folderName);
                        folderOrders.put(folder, folderOrder);
                    } else {
                        int type;
                        int order;
                        int bookId = cursor.getInt(cursor.getColumnIndex("id"));
                        int bookType = cursor.getInt(cursor.getColumnIndex("type"));
                        // Books that already have a shelf entry are skipped, so a repeated book id
                        // is not inserted twice.
                        if (DBAdapter.getInstance().queryShelfItemIsExistById(bookId)) {
                            continue;
                        }
                        contentValues.put("shelfItemId", Integer.valueOf(bookId));
                        contentValues.put("shelfItemClass", "书架");
                        // Book type 13 gets shelf type 5 and the fixed order 100000000, and does
                        // not advance the shared counter.
                        if (bookType == 13) {
                            type = 5;
                            order = 100000000;
                        } else {
                            folderIndex++;
                            order = folderIndex;
                            type = 1;
                        }
                        DBAdapter.getInstance().insertShelfItem((long) bookId, type, order, -1, "书架");
                    }
                }
            }
            // The cursor is closed on the normal path, after a logged exception, and before any
            // other throwable is rethrown.
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            // Rows inserted before the failure stay in the table.
            LOG.e(e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }
}
