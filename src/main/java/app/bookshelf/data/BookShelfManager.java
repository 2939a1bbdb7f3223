/*
 * Keeps one shared list of BookHolder results from a local bookshelf search, plus jobs that
 * backfill pinyin columns. runSearch queries visible books by name, initials or full pinyin,
 * converts the rows through BookListCursor into books, and closes the cursor. sortByMatch returns
 * a copy of that list ranked by where the key matches. removeBook and clear edit or drop the list.
 * fillMissingPinyin and fillMissingShelfPinyin fill empty full-pinyin columns for books and shelf
 * folders. They record progress as bit flags under KEY_PINYIN_INIT_STATE.
 */
package app.bookshelf.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.book.BookHolder;

public final class BookShelfManager {

    /**
     * Created lazily by getInstance; the field is public, so code can also read or replace it
     * directly.
     */
    public static BookShelfManager instance;
    public Cursor cursor;
    public BookListCursor bookCursor;
    public ArrayList<BookHolder> books;

    public static BookShelfManager getInstance(){
        // Locking on the class object makes concurrent first calls share a single instance.
        synchronized (BookShelfManager.class){
            if(instance == null){
                instance = new BookShelfManager();
            }
            return instance;
        }
    }

    /**
     * Scans books whose shelfhide is not 1. For each row with an empty ext_txt3, it reloads the
     * book by _id and writes its full pinyin only if mPinYinAll is still empty.
     */
    public synchronized void fillMissingPinyin(boolean flag) {
        Cursor cursor1;
        int i;
        int columnIndex1;
        BookItem bookItem;
        cursor1 = DBAdapter.getInstance().queryBooks("shelfhide<>1", null, null);
        try {
            if (cursor1 != null && cursor1.getCount() > 0) {
                // -1 marks a column index not yet looked up, so each index is resolved once on the
                // first row that needs it.
                i = -1;
                columnIndex1 = -1;
                while (cursor1.moveToNext()) {
                    if (i == -1) {
                        i = cursor1.getColumnIndex("ext_txt3");
                    }

                    if (TextUtils.isEmpty(cursor1.getString(i))) {
                        if (columnIndex1 == -1) {
                            columnIndex1 = cursor1.getColumnIndex("_id");
                        }

                        int bookId = cursor1.getInt(columnIndex1);
                        bookItem = DBAdapter.getInstance().queryBook(bookId);
                        if (TextUtils.isEmpty(bookItem.mPinYinAll)) {
                            DBAdapter.getInstance().updateBookQuanPin(bookItem);
                        }
                    }
                }
            }

            // ORs in 16 and keeps the other bits, so a stored value of 1 becomes 17. An exception
            // in the loop skips this step.
            if (flag) {
                columnIndex1 = SPHelperTemp.getInstance().getInt(BookSHUtil.KEY_PINYIN_INIT_STATE, 0);
                SPHelperTemp.getInstance().setInt(BookSHUtil.KEY_PINYIN_INIT_STATE, 16 | columnIndex1);
            }
        }
        catch (Exception e) {
            // Any exception ends the method silently; the finally block still closes the cursor.
            return;
        }
        finally {
            if (cursor1 != null) {
                cursor1.close();
            }
        }
    }

    /**
     * After this, getBooks returns null and sortByMatch would throw until runSearch builds a new
     * list.
     */
    public synchronized void clear(){
        books = null;
    }

    /**
     * str must be non-null and non-empty: its first character is read when building the fourth
     * argument.
     */
    public void runSearch(String str) {
        if (books != null) {
            books.clear();
        }
        if (books == null) {
            books = new ArrayList<BookHolder>();
        }
        // Excludes book types 26 and 27 from every alternative of the query.
        String typeFilter = "type <>26 and type <> 27";
        String str1 = new StringBuilder().append(typeFilter).append("  and ").toString();
        String str2 = new StringBuilder().append("pinyin like  ? and ").append(typeFilter).append(" or ").toString();
        String str3 = new StringBuilder().append("( ext_txt3 like  ?  and pinyin like ?  and ")
                .append(typeFilter).append(" )").toString();
        String s[] = new String[4];
        s[0] = "%" + str.toString() + "%";
        s[1] = "%" + str.toString() + "%";
        s[2] = "%" + str.toString() + "%";
        s[3] = "%" + (str.toString().charAt(0)) + "%";
        // Because AND binds tighter than OR, the clause is: not hidden AND (name match OR initials
        // match OR (full pinyin match AND initials contain the first character)), each with the
        // type filter. For key "ab" the arguments are "%ab%" three times, then "%a%".
        cursor = DBAdapter.getInstance().queryBooks("shelfhide <>1  and (" + str1 + "name like ? or " + str2 + str3 + ")", null, s);
        bookCursor = new BookListCursor(cursor);
        // All rows are copied into holders before the cursor is closed on the next lines, so the
        // list does not depend on the cursor afterward.
        books = (ArrayList<BookHolder>) bookCursor.toBookList(bookCursor.getPageCount());
        if (cursor != null) {
            cursor.close();
        }
    }

    public void search(String str) {
        runSearch(str);
    }

    // Orders books by the earliest position the key matches in name, initials or full pinyin.
    public synchronized ArrayList<BookHolder> sortByMatch(final String key) {
        // The clone is shallow: the sorted copy reorders shared holders without changing the order
        // of books.
        ArrayList<BookHolder> arraylist = (ArrayList<BookHolder>) books.clone();
        Collections.sort(arraylist, new Comparator< BookHolder >() {

            @Override
            public int compare(BookHolder bookholder, BookHolder bookholder1) {
                int result1Index;
                int result2Index;
                int result1ByPinyinIndex;
                int result2ByPinyinIndex;
                int result1ByAllPinyinIndex;

                int result2ByAllPinyinIndex;

                // The name and full pinyin are searched with the key as given; the initials are
                // searched with the key in upper case.
                if (bookholder.bookName == null)
                    result1Index = -1;
                else
                    result1Index = bookholder.bookName.indexOf(key);

                if (bookholder.pinYin == null)
                    result1ByPinyinIndex = -1;
                else
                    result1ByPinyinIndex = bookholder.pinYin.indexOf(key.toUpperCase());

                if (bookholder.quanPin == null)
                    result1ByAllPinyinIndex = -1;
                else
                    result1ByAllPinyinIndex = bookholder.quanPin.indexOf(key);

                if (result1Index == -1 || result1Index > result1ByPinyinIndex
                        && result1ByPinyinIndex != -1)
                    result1Index = result1ByPinyinIndex;
                if (result1Index == -1 || result1Index > result1ByAllPinyinIndex
                        && result1ByAllPinyinIndex != -1)
                    result1Index = result1ByAllPinyinIndex;

                if (bookholder1.bookName == null)
                    result2Index = -1;
                else
                    result2Index = bookholder1.bookName.indexOf(key);
                if (bookholder1.pinYin == null)
                    result2ByPinyinIndex = -1;
                else
                    result2ByPinyinIndex = bookholder1.pinYin.indexOf(key.toUpperCase());
                if (bookholder1.quanPin == null)
                    result2ByAllPinyinIndex = -1;
                else
                    result2ByAllPinyinIndex = bookholder1.quanPin.indexOf(key);

                if (result2Index == -1 || result2Index > result2ByPinyinIndex
                        && result2ByPinyinIndex != -1)
                    result2Index = result2ByPinyinIndex;
                if (result2Index == -1 || result2Index > result2ByAllPinyinIndex
                        && result2ByAllPinyinIndex != -1)
                    result2Index = result2ByAllPinyinIndex;

                // Scores are string indexes or -1, so the subtraction cannot overflow.
                return result1Index - result2Index;

            }
        });
        return arraylist;
    }

    public synchronized ArrayList<BookHolder> getBooks() {
        return books;
    }

    public synchronized BookListCursor getBookCursor() {
        return bookCursor;
    }

    /**
     * Removes only the first holder whose bookPath equals the argument. It does nothing when books
     * is null and throws if a checked holder has a null bookPath.
     */
    public synchronized void removeBook(String omiting) {
        int i = 0;
        int size = (books == null) ? 0 : books.size();

        while (i < size) {
            if (((BookHolder) books.get(i)).bookPath.equals(omiting)) {
                books.remove(i);
                return;
            }
            i++;
        }
    }

    /**
     * Runs over all shelf folders. When item_ext_txt1 is empty, it computes pinyin from the
     * shelfItemClass name and stores it by that name, but only if the pinyin is non-empty.
     */
    public synchronized void fillMissingShelfPinyin() {
        Cursor cursor1;
        int i;
        int columnIndex1;
        String s = null;
        cursor1 = DBAdapter.getInstance().queryAllShelfFolder();
        try {
            if (cursor1 != null && cursor1.getCount() > 0) {
                i = -1;
                columnIndex1 = -1;
                while (cursor1.moveToNext()) {
                    if (i == -1) {
                        i = cursor1.getColumnIndex("item_ext_txt1");
                    }
                    if (TextUtils.isEmpty(cursor1
                            .getString(i))) {
                        if (columnIndex1 == -1) {
                            columnIndex1 = cursor1.getColumnIndex("shelfItemClass");
                        }
                        s = cursor1.getString(columnIndex1);
                        String pinYin = SearchLocalBookUtil.getPinYin(s);
                        if (!TextUtils.isEmpty(pinYin)) {
                            DBAdapter.getInstance().updateShelfItemFolderQuanPin(s, pinYin);
                        }
                    }
                }
            }
            // Sets bit 1 after the scan, keeping the other bits, so a stored 16 becomes 17. The
            // bit is set even when no folders were found.
            columnIndex1 = SPHelperTemp.getInstance().getInt(BookSHUtil.KEY_PINYIN_INIT_STATE, 0);
            SPHelperTemp.getInstance().setInt(BookSHUtil.KEY_PINYIN_INIT_STATE, columnIndex1 | 1);
        }
        catch (Exception e) {
            return;
        }
        finally {
            if (cursor1 != null) {
                cursor1.close();
            }
        }
    }


}
