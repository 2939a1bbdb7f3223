/*
 * Checks the server for new chapters of shelved books and marks updated books locally. checkUpdate
 * first starts a separate magazine check, then buildUpdateParams reads eligible rows from the book
 * database into a form body, and postUpdateRequest posts it. The JSON reply goes through
 * handleResponse to handleUpdateResult, which runs the reader, listening and album updaters in
 * turn. Each updater compares a server chapter count with a locally known one, stores the server
 * count in the book row and notifies the shelf. Each path through checkUpdate and the request's
 * result or error handling sends message 116, carrying the number of newly flagged books, or -1 on
 * failure.
 */
package chapter.update;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.chap.BookUpdateItem;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.feedback.EmptyResultListener;
import app.feedback.GenericHolder;
import app.feedback.HttpJsonChannel;

import app.readtime.PrefHelper;

import app.shelf.BookShelfManager;

import cartoon.CartoonUtil;

import chaptercount.ChapterCountUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BookUpdateChecker {
    /**
     * Chapter names keyed by book id; the accessors below synchronize on this instance when
     * reading or changing it, and LinkedHashMap keeps insertion order.
     */
    public LinkedHashMap<Integer, String> chapterNames;
    public static BookUpdateChecker instance;
    /**
     * When false, listening-book rows (type 26) are left out of the query and their ids are not
     * sent; set through setTingEnabled.
     */
    public boolean tingEnabled = true;
    /**
     * Ids of rows whose downtotalsize CartoonUtil.isCartoon accepts, collected by
     * buildUpdateParams; updateReaderBooks uses it to take the local count from CartoonUtil
     * instead of the cached chapter list.
     */
    public ArrayList<String> completedBookIds = new ArrayList<>();

    public BookUpdateChecker() {
        chapterNames = new LinkedHashMap<>();
    }

    /**
     * Builds the form body listing book ids to check, or returns an empty string when there are
     * none or the query fails. Rows come newest-read first, so the cap keeps the most recently
     * read books. Example: rows 5 and 7 of type 10 and row 9 of type 26 give
     * "bookIds=5,7&tingBookIds=9".
     */
    private String buildUpdateParams() {
        StringBuilder book_stringbuilder = new StringBuilder();
        StringBuilder ting_stringbuilder = new StringBuilder();
        StringBuilder album_stringbuilder = new StringBuilder();
        try {
            // book types 10 and 24, finished downloads, listening books (26, optional) and albums (27)
            String params = "type == \""
                    + "10" + "\"" + " or type == \"" + "24" + "\"" + " or downtotalsize == \"" + "4369" + "\"" + (tingEnabled ? " or type=" + 26 : "")
                    + " or type" + "=" + 27;
            Cursor cursor = DBAdapter.getInstance().queryBooks(params,
                    "readlasttime desc", null);
            int count = 0;
            while (cursor.moveToNext()) {
                String bookId = cursor.getString(cursor
                        .getColumnIndex("bookid"));
                int state = cursor.getInt(cursor.getColumnIndex("bookstatus"));
                int downType = cursor.getInt(cursor.getColumnIndex("type"));
                int totalSize = cursor.getInt(cursor
                        .getColumnIndex("downtotalsize"));
                // Rows without an id are skipped entirely, including for the cartoon list.
                if (!TextUtils.isEmpty(bookId)) {
                    // Cartoon ids are recorded before the cap and status checks, so a book with
                    // bookstatus 1 or beyond the 50th sent row is still recorded.
                    if (CartoonUtil.isCartoon(totalSize)) {
                        completedBookIds.add(bookId);
                    }

                    // at most 50 books are sent per request
                    if (count < 50 && state != 1) {
                        // Each sent row takes one slot; types 26 and 27 go to their own lists,
                        // every other type to the general book list.
                        if (downType == 26) {
                            if (tingEnabled) {

                                ting_stringbuilder.append(bookId + ",");
                            }
                            count++;
                        } else if (downType == 27) {
                            album_stringbuilder.append(bookId + ",");
                            count++;
                        } else {
                            book_stringbuilder.append(bookId + ",");
                            count++;
                        }
                    }
                }
            }
            cursor.close();
            // Drops the trailing comma left by the last append, e.g. "5,7," becomes "5,7".
            if (!TextUtils.isEmpty(book_stringbuilder))
                book_stringbuilder.deleteCharAt(book_stringbuilder.length() - 1);
            if (!TextUtils.isEmpty(ting_stringbuilder))
                ting_stringbuilder.deleteCharAt(ting_stringbuilder.length() - 1);
            if (!TextUtils.isEmpty(album_stringbuilder)) {
                album_stringbuilder.deleteCharAt(album_stringbuilder.length() - 1);
            }
            String books_text = book_stringbuilder.toString();
            String ting_books_text = ting_stringbuilder.toString();
            String album_books_text = album_stringbuilder.toString();
            // Nothing to send; checkUpdate answers this empty result with -1 on message 116.
            if (TextUtils.isEmpty(books_text) && TextUtils.isEmpty(ting_books_text) && TextUtils.isEmpty(album_stringbuilder)) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // Each list becomes one key=value pair; the ting and album pairs are prefixed with &
            // to join them.
            if (!TextUtils.isEmpty(books_text)) {
                sb.append("bookIds=");
                sb.append(books_text);
            }
            if (!TextUtils.isEmpty(ting_books_text)) {
                sb.append("&");
                sb.append("tingBookIds=");
                sb.append(ting_books_text);
            }
            if (!TextUtils.isEmpty(album_books_text)) {
                sb.append("&");
                sb.append("albumIds=");
                sb.append(album_books_text);
            }

            return sb.toString();
        } catch (Throwable e) {
            // Any failure, including a database error, yields an empty body, which checkUpdate
            // treats as nothing to check.
            LOG.E("", e.toString());
            return "";
        }
    }

    /**
     * Flags albums whose server issueCount exceeds the locally stored count and returns how many
     * were flagged for the first time. A missing readingGroup array throws JSONException, which is
     * caught below, so the method returns 0.
     */
    private int updateAlbums(JSONObject json) {
        int count = 0;
        try {
            JSONArray albumArray = json.getJSONArray("readingGroup");
            int albumsSize = albumArray == null ? 0 : albumArray.length();
            for (int i = 0; i < albumsSize; i++) {
                JSONObject jsonObject = (JSONObject) albumArray.get(i);
                if (jsonObject.has("albumId") && jsonObject.has("issueCount")) {
                    int totalCount = jsonObject.getInt("issueCount");
                    int albumId = jsonObject.getInt("albumId");
                    int localCount = ChapterCountUtil.getChapterCount(27, albumId);
                    // A zero local count is treated as unknown, so such albums are never flagged.
                    // Example: local 10, server 12 and mNewChapCount 0 add 1 to the count and
                    // store 12.
                    if (totalCount > localCount && localCount != 0) {
                        BookItem book = DBAdapter.getInstance().queryBookID(
                                albumId, 27);
                        if (book != null) {
                            // Only books not already flagged add to the count; an already flagged
                            // book just has its stored total refreshed.
                            if (book.mNewChapCount == 0)
                                count++;
                            // mNewChapCount holds the server total, not the number of new
                            // chapters.
                            book.mNewChapCount = totalCount;
                            DBAdapter.getInstance().updateBook(book);
                            BookShelfManager.getInstance().onChapterCountChanged(albumId,
                                    totalCount, 27);
                        }
                    }
                }
            }
            return count;
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
    }

    /**
     * Same comparison as updateAlbums for the ting array, using chapterCnt and type 26; here the
     * book row is looked up by id alone.
     */
    private int updateTingBooks(JSONObject json) {
        int count = 0;
        try {
            JSONArray tingBooksArray = json.getJSONArray("ting");
            int tingBooksSize = tingBooksArray == null ? 0 : tingBooksArray.length();
            for (int i = 0; i < tingBooksSize; i++) {
                JSONObject jsonObject = (JSONObject) tingBooksArray.get(i);
                if (jsonObject.has("bookId") && jsonObject.has("chapterCnt")) {
                    int totalCount = jsonObject.getInt("chapterCnt");
                    int bookId = jsonObject.getInt("bookId");
                    int localCount = ChapterCountUtil.getChapterCount(26, bookId);
                    if (totalCount > localCount && localCount != 0) {
                        BookItem book = DBAdapter.getInstance().queryBookID(
                                bookId);
                        if (book != null) {
                            if (book.mNewChapCount == 0)
                                count++;
                            book.mNewChapCount = totalCount;
                            DBAdapter.getInstance().updateBook(book);
                            BookShelfManager.getInstance().onChapterCountChanged(bookId,
                                    totalCount, 26);
                        }
                    }
                }
            }
            return count;
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
    }

    /**
     * Starts the magazine check with a provider that reads candidate books of the requested type
     * from the database; its outcome is not part of the 116 message.
     */
    private void checkMagazineUpdates() {
        new MagazineUpdater()
                .checkUpdate(new UpdateBookProvider() {
                    @Override
                    public ArrayList<BookUpdateItem> getUpdateBooks(int bookType) {
                        return DBAdapter.getInstance()
                                .queryMagazineUpdateBook(bookType);
                    }
                });
    }

    /**
     * Handles the reader array like the other updaters, and also saves the reported last chapter
     * name and the new total in preferences.
     */
    private int updateReaderBooks(JSONObject json) {
        int count = 0;
        try {
            JSONArray readerBooksArray = json.getJSONArray("reader");
            int readerBooksSize = readerBooksArray == null ? 0 : readerBooksArray.length();
            for (int i = 0; i < readerBooksSize; i++) {
                JSONObject jsonObject = (JSONObject) readerBooksArray.get(i);
                if (jsonObject.has("bookId") && jsonObject.has("chapterCnt")) {
                    int totalCount = jsonObject.getInt("chapterCnt");
                    int bookId = jsonObject.getInt("bookId");
                    String newLastChapterName = jsonObject.optString("chapterName");
                    int localCount;
                    // Ids recorded as cartoons take their count from CartoonUtil; others parse the
                    // cached chapter list, which yields Integer.MAX_VALUE when the list is missing
                    // or unreadable, so totalCount > localCount fails and the book is skipped.
                    if (completedBookIds.contains(String.valueOf(bookId))) {
                        localCount = CartoonUtil.getChapterCount(String.valueOf(bookId));
                    } else {
                        localCount = readLocalChapterCount(bookId);
                    }

                    if (totalCount > localCount && localCount != 0) {
                        BookItem book = DBAdapter.getInstance().queryBookID(
                                bookId);
                        if (book != null) {
                            if (book.mNewChapCount == 0) {
                                count++;
                            }
                            book.mNewChapCount = totalCount;
                            DBAdapter.getInstance().updateBook(book);
                            // The total is also kept under "bookKey" plus the id, e.g. bookKey42.
                            PrefHelper.getInstance().putInt("bookKey" + bookId, book.mNewChapCount);
                            BookShelfManager.getInstance().onBookChapterCountChanged(
                                    bookId,
                                    book.mFile,
                                    totalCount,
                                    CartoonUtil.isCartoon(book.mDownTotalSize), book.isEnd());
                        }
                    }
                    // The chapter name is saved whenever present, even when the count did not
                    // grow.
                    if (!TextUtils.isEmpty(newLastChapterName)) {
                        PrefHelper.getInstance().putString("chapterNameKey" + bookId, newLastChapterName);
                    }
                }
            }
            return count;
        } catch (Throwable e) {
            LOG.E("", e.toString());
            return 0;
        }
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls get the same instance.
     */
    public static BookUpdateChecker getInstance() {
        synchronized (BookUpdateChecker.class) {
            if (instance == null)
                instance = new BookUpdateChecker();
        }
        return instance;
    }


    /**
     * The three updaters run in this order; each catches its own failures and returns 0, so one
     * bad section does not stop the others. The shelf is told the pass finished before message 116
     * carries the summed count, e.g. 2 + 0 + 1 gives 3.
     */
    private void handleUpdateResult(JSONObject json) {
        try {
            int readerBookCount = updateReaderBooks(json);
            int tingBookCount = updateTingBooks(json);
            int albumCount = updateAlbums(json);
            BookShelfManager.getInstance().onUpdateFinished();
            APP.sendMessage(116, readerBookCount + tingBookCount + albumCount);
        } catch (Exception e) {
            APP.sendMessage(116, -1);
            LOG.e(e);
        }

    }


    // Reads the chapter count from the locally cached chapter list; Integer.MAX_VALUE when unknown
    private int readLocalChapterCount(int bookId) {
        // Example: an existing file without a totalRecord element gives 0, which the callers treat
        // as unknown and skip.
        File file = new File(PATH.getChapListPathName_New(bookId));
        try {
            if (file.exists()) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness is needed because ChapterCountXmlHandler matches elements by
                // localName.
                spf.setNamespaceAware(true);
                SAXParser parser = spf.newSAXParser();
                XMLReader xmlReader = parser.getXMLReader();
                ChapterCountXmlHandler handler = new ChapterCountXmlHandler();
                xmlReader.setContentHandler(handler);
                FileInputStream in = new FileInputStream(file);
                try {
                    xmlReader.parse(new InputSource(in));
                } finally {
                    in.close();
                }
                return handler.totalRecordCount;
            }
        } catch (Exception e) {
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Posts the body and handles the JSON reply in filter, since onResult is left empty; after
     * handling, super.filter continues as usual. An HTTP or parse error sends -1 on message 116.
     */
    private void postUpdateRequest(String url, byte[] body) {
        HttpJsonChannel<JSONObject> updating = new HttpJsonChannel<JSONObject>() {
            @Override
            public JSONObject parseBody(String body) throws JSONException {
                return new JSONObject(body);
            }
        };
        updating.setListener(new EmptyResultListener<JSONObject>() {
            @Override
            public void onError(int code, String errorMsg) {
                APP.sendMessage(116, -1);
            }

            @Override
            public void onResult(GenericHolder<JSONObject> response) {

            }

            @Override
            public GenericHolder filter(GenericHolder<JSONObject> response) {
                handleResponse(BookUpdateChecker.this, response.value);
                return super.filter(response);
            }

        });

        updating.post(url, body);
    }

    /**
     * Static entry used by the listener; it runs the given instance's result handling.
     */
    public static void handleResponse(BookUpdateChecker instance, JSONObject value) {
        instance.handleUpdateResult(value);
    }

    public synchronized String getChapterName(int bookId) {
        return chapterNames.get(bookId);
    }

    /**
     * Entry point of a check. The magazine check starts before the body is built and independently
     * of it. An empty body or an encoding failure sends -1 right away without a request.
     */
    public void checkUpdate() {
        checkMagazineUpdates();
        String params = buildUpdateParams();
        if (!TextUtils.isEmpty(params)) {
            try {

                postUpdateRequest(URL.appendURLParam(URL.URL_CHAPTER_UPDATE), params.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                APP.sendMessage(116, -1);
                LOG.e(e);
            }
        } else {
            APP.sendMessage(116, -1);
        }
    }

    public synchronized void putChapterName(int bookId, String chapterName) {
        chapterNames.put(bookId, chapterName);
    }

    public synchronized void clearChapterNames() {
        chapterNames.clear();
    }


    /**
     * Takes effect on the next buildUpdateParams call, which reads the flag while building the
     * query.
     */
    public void setTingEnabled(boolean enabled) {
        tingEnabled = enabled;
    }
}
