package app.shelf;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.book.BookHolder;
import app.bookshelf.BookShelfCursorWrapper;
import app.bookshelf.FolderInfo;
import app.bookshelf.ShelfItemInitializer;

/**
 * The shelf as it shows: its entries in order (books, folders, the "add more" tile, then the
 * recommended books not on it), each a shelf row with its book, and the books of each folder;
 * read from the book database. With categories chosen (BookShelfClassManager) it holds only
 * their books.
 */
public class BookShelfManager {
    public static final String KEY_SHOW_READ_PROGRESS = "bookshelf_show_read_progress";
    public static final String KEY_SHOW_FOLDER_INFO = "bookshelf_show_folder_info";

    public static volatile BookShelfManager instance;

    public volatile List<ShelfEntry> entries = new ArrayList<>();
    public final ConcurrentHashMap<String, CopyOnWriteArrayList<BookHolder>> folderBooks = new ConcurrentHashMap<>();
    /** The books the server recommends; those not on the shelf show after its own entries. */
    public volatile List<BookHolder> recommendations = new ArrayList<>();

    /** The key of a book's cover among the downloads' icons. */
    public static String getCoverKey(int bookType, int bookId) {
        return bookType + "_" + bookId;
    }

    /** Puts the book on the shelf (or updates it there) and reloads the shelf. */
    public void saveBook(com.torbedor.iReader.read.Book.BookItem item) {
        com.torbedor.iReader.DB.DBAdapter.getInstance().insertUpdateBook(item, item.mBookID);
        load();
    }

    public static BookShelfManager getInstance() {
        if (instance == null) {
            synchronized (BookShelfManager.class) {
                if (instance == null) {
                    instance = new BookShelfManager();
                }
            }
        }
        return instance;
    }

    /** An entry of the shelf: its shelf row, and its book unless it is a folder. */
    public static class ShelfEntry {
        public FolderInfo folderInfo;
        public BookHolder book;

        public ShelfEntry(FolderInfo folderInfo, BookHolder book) {
            this.folderInfo = folderInfo;
            this.book = book;
        }
    }

    public static boolean isFolderEntry(ShelfEntry entry) {
        return entry != null && entry.folderInfo != null && entry.folderInfo.type == DBAdapter.SHELF_ITEM_TYPE_FOLDER;
    }

    /**
     * Reads the shelf again from the database; the shelf table is built from the books first if
     * it is not there yet.
     */
    public synchronized void load() {
        ShelfItemInitializer.ensureShelfTable(true);
        List<ShelfEntry> loaded = new ArrayList<>();
        folderBooks.clear();
        Cursor cursor = DBAdapter.getInstance().queryShelfItems();
        BookShelfCursorWrapper wrapper = new BookShelfCursorWrapper(cursor);
        try {
            int count = cursor == null ? 0 : cursor.getCount();
            for (int i = 0; i < count; i++) {
                FolderInfo info = wrapper.getShelfItemAt(i);
                if (info == null) {
                    continue;
                }
                if (info.type == DBAdapter.SHELF_ITEM_TYPE_FOLDER) {
                    getBooksByClass(info.folderName);
                    loaded.add(new ShelfEntry(info, null));
                } else {
                    BookHolder book = DBAdapter.getInstance().creatHolder(cursor);
                    if (book != null) {
                        book.status = wrapper.getDownloadProgress(book.getBookPath());
                        loaded.add(new ShelfEntry(info, book));
                    }
                }
            }
        } finally {
            wrapper.setCursor(null);
        }
        for (BookHolder book : recommendations) {
            if (DBAdapter.getInstance().queryBook(book.getBookPath()) == null) {
                FolderInfo info = new FolderInfo();
                info.type = DBAdapter.SHELF_ITEM_TYPE_BOOK;
                loaded.add(new ShelfEntry(info, book));
            }
        }
        Set<String> classes = BookShelfClassManager.getInstance().getSelectedKeys();
        if (classes != null) {
            // With categories chosen, the shelf shows only their books.
            loaded.clear();
            for (String className : new ArrayList<>(classes)) {
                for (BookHolder book : getBooksByClass(className)) {
                    FolderInfo info = new FolderInfo();
                    info.type = DBAdapter.SHELF_ITEM_TYPE_BOOK;
                    loaded.add(new ShelfEntry(info, book));
                }
            }
        }
        entries = loaded;
    }

    public ShelfEntry getEntry(int position) {
        List<ShelfEntry> current = entries;
        return position >= 0 && position < current.size() ? current.get(position) : null;
    }

    public int getEntryCount() {
        return entries.size();
    }

    /** The books of the folder as last read; null for an unknown folder. */
    public CopyOnWriteArrayList<BookHolder> getFolderBooks(String folderName) {
        return folderName == null ? null : folderBooks.get(folderName);
    }

    /** Reads the books of the folder again, in their folder order. */
    public CopyOnWriteArrayList<BookHolder> getBooksByClass(String folderName) {
        CopyOnWriteArrayList<BookHolder> books = new CopyOnWriteArrayList<>();
        Cursor cursor = DBAdapter.getInstance().queryShelfItemBooks(folderName, null, null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                BookHolder book = DBAdapter.getInstance().creatHolder(cursor);
                if (book != null) {
                    books.add(book);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        folderBooks.put(folderName, books);
        return books;
    }

    /** Whether grid tiles show the name and read progress under the cover (a setting, on by default). */
    public boolean isShowReadProgress() {
        return SPHelper.getInstance().getBoolean(KEY_SHOW_READ_PROGRESS, true);
    }

    /** Whether book tiles in folder grids show their folder and read progress (a setting, on by default). */
    public boolean showsFolderInfo() {
        return SPHelper.getInstance().getBoolean(KEY_SHOW_FOLDER_INFO, true);
    }

    /** A book's new chapter count was stored by the update check: the shelf reads it again. */
    public void onChapterCountChanged(int bookId, int chapterCount, int bookType) {
        load();
    }

    public void onBookChapterCountChanged(int bookId, String path, int chapterCount, boolean cartoon, boolean end) {
        load();
    }

    public void onUpdateFinished() {
        load();
    }

    /** Another user signed in: the shelf reads its books again. */
    public void onAccountChanged(com.torbedor.iReader.account.LauncherByType launcherBy) {
        load();
    }

    /** The file of the shelf book with this online id and type; null when it is not there. */
    public static String getBookPath(int bookId, int type) {
        com.torbedor.iReader.read.Book.BookItem item = com.torbedor.iReader.DB.DBAdapter.getInstance().queryBookID(bookId, type);
        return item == null ? null : item.mFile;
    }

    /* The comic reader's calls (comicui). */

    /** The book of this file is on the shelf. */
    public boolean contains(String path) {
        return com.torbedor.iReader.DB.DBAdapter.getInstance().queryBook(path) != null;
    }

    /** Stores where the shelf's book of this file is read to. */
    public void updateProgress(String path, String readPosition, int chapterIndex) {
        com.torbedor.iReader.read.Book.BookItem item = com.torbedor.iReader.DB.DBAdapter.getInstance().queryBook(path);
        if (item != null) {
            item.mReadPosition = readPosition;
            item.mReadTime = System.currentTimeMillis();
            com.torbedor.iReader.DB.DBAdapter.getInstance().updateBook(item);
        }
    }
}
