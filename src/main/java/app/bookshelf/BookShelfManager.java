/*
 * Process-wide singleton registry of the books on the shelf, keyed by the id field of BookHolder.
 * A second map holds the subset whose bookClass DBAdapter reports as a folder-type shelf. Add and
 * remove methods keep both maps and lastAddedBookId in step under the instance lock. Only the
 * non-silent variants tell count listeners, and they do it by posting to the main thread. The
 * query methods scan booksById to classify the shelf by bookType and bookId, or by ShelfManager's
 * policy check. The manager also holds the current shelf mode.
 */
package app.bookshelf;

import android.os.Handler;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.book.BookHolder;
import app.shelf.ShelfManager;

import voice.VoiceBookKeyUtil;

public class BookShelfManager
{
  public static final int MAX_SHARE_COUNT = 100;
  /**
   * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
   */
  public static volatile BookShelfManager instance;
  public boolean changed;
  /**
   * -1 means no recorded addition; the remove methods reset it when they remove that book.
   */
  public long lastAddedBookId = -1L;
  public ConcurrentHashMap<Long, BookHolder> booksById = new ConcurrentHashMap<>();
  /**
   * Always a subset of booksById: addFolderBook refuses ids that are not already there, and every
   * removal drops the id from both maps.
   */
  public ConcurrentHashMap<Long, BookHolder> folderBooksById = new ConcurrentHashMap<>();

  /**
   * Only read or changed while holding this instance's lock.
   */
  public final LinkedList<OnCountChangedListener> listeners = new LinkedList<>();
  public BookShelfFragment.ShelfMode shelfMode = BookShelfFragment.ShelfMode.Normal;

  public static BookShelfManager getInstance()
  {
    if (instance == null)
    {
      synchronized (BookShelfManager.class)
      {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null)
          return instance = new BookShelfManager();
      }
    }
    return instance;
  }

  /**
   * Skips books whose bookId is 0 and stops at MAX_SHARE_COUNT entries. With 150 shareable books
   * it returns 100 and shows the toast once. The toast appears only if a 101st shareable book
   * exists. Which books are kept follows the map's iteration order.
   */
  public synchronized ArrayList<BookHolder> getShareBooks()
  {
    ArrayList<BookHolder> list = new ArrayList<>();
    for (Map.Entry<Long, BookHolder> entry : this.booksById.entrySet())
    {
      BookHolder book = entry.getValue();
      if ("0".equalsIgnoreCase(String.valueOf(book.bookId)))
        continue;
      if (list.size() >= MAX_SHARE_COUNT)
      {
        APP.showToast(APP.getString(R.string.bookshelf_share_most_book));
        break;
      }
      list.add(book);
    }
    return list;
  }

  /**
   * A book whose id is already present is rejected with false and no notification. Otherwise it
   * becomes the last added book, joins the folder map when its class is a folder type, and
   * listeners are told the new count.
   */
  public synchronized boolean addBook(BookHolder book)
  {
    if (book != null && !this.booksById.containsKey(book.id))
    {
      this.lastAddedBookId = book.id;
      this.booksById.put(book.id, book);
      if (DBAdapter.isFolderTypeBookShelf(book.bookClass))
        this.folderBooksById.put(book.id, book);
      notifyListeners();
      return true;
    }
    return false;
  }

  /**
   * Adds to the folder map only a book already on the shelf whose class is a folder type.
   * Listeners are not notified.
   */
  public synchronized void addFolderBook(BookHolder book)
  {
    if (book != null && !this.folderBooksById.containsKey(book.id) && this.booksById.containsKey(book.id)
        && DBAdapter.isFolderTypeBookShelf(book.bookClass))
      this.folderBooksById.put(book.id, book);
  }

  /**
   * Same bookkeeping as addBook, but no listener is notified.
   */
  public synchronized boolean addBookSilently(BookHolder book)
  {
    if (book != null && !this.booksById.containsKey(book.id))
    {
      this.lastAddedBookId = book.id;
      this.booksById.put(book.id, book);
      if (DBAdapter.isFolderTypeBookShelf(book.bookClass))
        this.folderBooksById.put(book.id, book);
      return true;
    }
    return false;
  }

  public synchronized void addListener(OnCountChangedListener listener)
  {
    this.listeners.add(listener);
  }

  public synchronized void clearBooks()
  {
    // lastAddedBookId is left unchanged by a clear.
    this.booksById.clear();
    this.folderBooksById.clear();
    notifyListeners();
  }

  /**
   * The returned list is a snapshot; later shelf changes do not appear in it.
   */
  public synchronized List<Long> getBookIds()
  {
    List<Long> list = new ArrayList<>();
    for (Map.Entry<Long, BookHolder> entry : this.booksById.entrySet())
      list.add(entry.getKey());
    return list;
  }

  public synchronized List<BookHolder> getBooks()
  {
    List<BookHolder> list = new ArrayList<>();
    for (Map.Entry<Long, BookHolder> entry : this.booksById.entrySet())
      list.add(entry.getValue());
    return list;
  }

  public synchronized int getBookCount()
  {
    return this.booksById == null ? 0 : this.booksById.size();
  }

  /**
   * Copies the entries into a new map without taking the lock. Changing the returned map does not
   * touch the shelf, but the BookHolder objects are shared.
   */
  public ConcurrentHashMap<Long, BookHolder> copyBookMap()
  {
    ConcurrentHashMap<Long, BookHolder> map = new ConcurrentHashMap<>();
    map.putAll(this.booksById);
    return map;
  }

  public synchronized int countBooks()
  {
    return this.booksById.size();
  }

  /**
   * Returns the live map. Writes through it bypass the folder map, lastAddedBookId and listeners.
   */
  public ConcurrentHashMap<Long, BookHolder> getBookMapRef()
  {
    return this.booksById;
  }

  public long getLastAddedBookId()
  {
    return this.lastAddedBookId;
  }

  /**
   * Gives the first book in the map's iteration order, or -1 when the shelf is empty.
   */
  public long getFirstBookId()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    if (map == null)
      return -1L;
    for (BookHolder book : map.values())
    {
      if (book != null)
        return book.id;
    }
    return -1L;
  }

  public synchronized LinkedList<BookHolder> getBookList()
  {
    LinkedList<BookHolder> list = new LinkedList<>();
    list.addAll(this.booksById.values());
    return list;
  }

  public synchronized int getFolderBookCount()
  {
    return this.folderBooksById.size();
  }

  public int getBookSize()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    if (map == null)
      return 0;
    return map.size();
  }

  /**
   * Matches on the bookId field, not the map key, against the chapter the voice reader currently
   * has. With no current chapter it is false.
   */
  public boolean containsCurrentBook()
  {
    if (this.booksById == null)
      return false;
    ChapterBean chapter = VoiceBookKeyUtil.getInstance().currentChapter;
    if (chapter != null)
    {
      long bookId = chapter.mBookId;
      for (BookHolder book : this.booksById.values())
      {
        if (book != null && book.bookId == bookId)
          return true;
      }
    }
    return false;
  }

  public synchronized BookShelfFragment.ShelfMode getShelfMode()
  {
    return this.shelfMode;
  }

  public synchronized boolean containsBook(Long id)
  {
    return this.booksById.containsKey(id);
  }

  /**
   * Counts books whose bookType is neither 26 nor 27.
   */
  public int countNormalBooks()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    int count = 0;
    if (map == null)
      return 0;
    for (BookHolder book : map.values())
    {
      if (book != null)
      {
        int type = book.bookType;
        if (type != 26 && type != 27)
          count++;
      }
    }
    return count;
  }

  /**
   * An empty shelf also returns true, because no book matches.
   */
  public boolean isNoBookMatchingPolicy()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    if (map == null)
      return false;
    for (BookHolder book : map.values())
    {
      if (ShelfManager.getInstance().matchesPolicy(book))
        return false;
    }
    return true;
  }

  /**
   * True when every book either has bookId 0 or has type 26 or 27 with a positive bookId. An empty
   * shelf gives true.
   */
  public boolean isAllBooksFolderOrPlaceholder()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    if (map == null)
      return false;
    for (BookHolder book : map.values())
    {
      if (book != null)
      {
        if (book.bookId == 0)
          continue;
        int type = book.bookType;
        if ((type == 26 || type == 27) && book.bookId > 0)
          continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Like the method above, except that a bookId of 0 no longer qualifies by itself.
   */
  public boolean isAllBooksFolderPlaceholders()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    if (map == null)
      return false;
    for (BookHolder book : map.values())
    {
      if (book != null)
      {
        int type = book.bookType;
        if ((type == 26 || type == 27) && book.bookId > 0)
          continue;
      }
      return false;
    }
    return true;
  }

  /**
   * True when each book has bookId 0 or bookType 29; an empty shelf gives true.
   */
  public boolean isAllBooksPlaceholder()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    if (map == null)
      return false;
    for (BookHolder book : map.values())
    {
      if (book != null && (book.bookId == 0 || book.bookType == 29))
        continue;
      return false;
    }
    return true;
  }

  /**
   * One book that fails the policy makes it false; an empty shelf gives true.
   */
  public boolean isAllBooksMatchingPolicy()
  {
    ConcurrentHashMap<Long, BookHolder> map = this.booksById;
    if (map == null)
      return true;
    for (BookHolder book : map.values())
    {
      if (!ShelfManager.getInstance().matchesPolicy(book))
        return false;
    }
    return true;
  }

  public boolean isEmptyPlaceholder()
  {
    return false;
  }

  /**
   * Posts one Runnable per listener to the main looper. The count is read when each Runnable runs,
   * not when it is posted, so several quick changes can all report the final size. Listener
   * callbacks run later, outside this lock.
   */
  public synchronized void notifyListeners()
  {
    Handler handler = new Handler(APP.getAppContext().getMainLooper());
    for (final OnCountChangedListener listener : this.listeners)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          listener.onCountChanged(BookShelfManager.this.booksById.size());
        }
      });
    }
  }

  /**
   * Returns false without notifying when the book is not on the shelf.
   */
  public synchronized boolean removeBook(BookHolder book)
  {
    if (book == null)
      return false;
    if (this.booksById.containsKey(book.id))
    {
      if (this.lastAddedBookId == book.id)
        this.lastAddedBookId = -1L;
      this.booksById.remove(Long.valueOf(book.id));
      if (this.folderBooksById.containsKey(book.id))
        this.folderBooksById.remove(Long.valueOf(book.id));
      notifyListeners();
      return true;
    }
    return false;
  }

  public synchronized void removeBookById(Long id)
  {
    if (this.booksById.containsKey(id))
    {
      if (this.lastAddedBookId == id.longValue())
        this.lastAddedBookId = -1L;
      this.booksById.remove(id);
      if (this.folderBooksById.containsKey(id))
        this.folderBooksById.remove(id);
      notifyListeners();
    }
  }

  public synchronized boolean removeBookSilently(BookHolder book)
  {
    if (book == null)
      return false;
    if (this.booksById.containsKey(book.id))
    {
      if (this.lastAddedBookId == book.id)
        this.lastAddedBookId = -1L;
      this.booksById.remove(Long.valueOf(book.id));
      if (this.folderBooksById.containsKey(book.id))
        this.folderBooksById.remove(Long.valueOf(book.id));
      return true;
    }
    return false;
  }

  /**
   * Removes the id only from the folder subset; the book stays on the shelf and no listener is
   * told.
   */
  public synchronized void removeFolderBook(Long id)
  {
    if (this.folderBooksById.containsKey(id))
      this.folderBooksById.remove(id);
  }

  public synchronized void removeListener(OnCountChangedListener listener)
  {
    this.listeners.remove(listener);
  }

  public synchronized void setShelfMode(BookShelfFragment.ShelfMode mode)
  {
    this.shelfMode = mode;
  }

  /**
   * Copies only shelf order, class and folder order onto the stored instance. The folder map is
   * not re-evaluated, so a class change needs addFolderBook or removeFolderBook to keep it in
   * step.
   */
  public synchronized void updateBookInfo(BookHolder book)
  {
    if (book != null && this.booksById != null)
    {
      BookHolder stored = this.booksById.get(book.id);
      if (stored != null && stored.id == book.id)
      {
        stored.shelfOrder = book.shelfOrder;
        stored.bookClass = book.bookClass;
        stored.folderOrder = book.folderOrder;
      }
    }
  }

  /**
   * Called on the main thread with the shelf's book count.
   */
  public static abstract interface OnCountChangedListener
  {
    public abstract void onCountChanged(int count);
  }
}
