/*
 * Keeps server-fetched ideas in the idea table through the shared DBAdapter: sync and
 * removeChapters clear a book's chapters, insert adds one row per idea, and query reads rows back
 * into IdeaItem objects. Each write is its own database call, so a sync followed by an insert
 * replaces a chapter's ideas only when the caller runs both, in that order.
 */
package app.idea;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

import java.util.ArrayList;
import java.util.List;

import reader.highlight.IdeaItem;

/**
 * The ideas fetched from the server, kept by book, chapter and paragraph (the idea table of
 * book.db) for the reader to list.
 */
public class IdeaDao {
    /**
     * Created eagerly as one shared instance; it holds no state of its own.
     */
    private static final IdeaDao INSTANCE = new IdeaDao();

    public static IdeaDao getInstance() {
        return INSTANCE;
    }

    /** The fetched chapters' ideas are replaced by those that came: the old ones go first. */
    public void sync(int bookId, boolean includeOthers, List<Integer> chapterIds) {
        // A null list deletes nothing; an empty one also loops zero times.
        if (chapterIds == null) {
            return;
        }
        for (Integer chapterId : chapterIds) {
            // Every row of the book in that chapter goes, whatever paragraph it belongs to; for
            // chapters 3 and 4 of book 7 this runs two deletes.
            DBAdapter.getInstance().delete(DBAdapter.TABLENAME_IDEA, "bookid=? and chapterid=?",
                    new String[]{String.valueOf(bookId), String.valueOf(chapterId)});
        }
    }

    public void removeChapters(int bookId, List<Integer> chapterIds) {
        // Runs exactly the deletion of sync; nothing else differs.
        sync(bookId, true, chapterIds);
    }

    public void insert(List<IdeaItem> ideas) {
        if (ideas == null) {
            return;
        }
        // Rows are added one by one, and no check for an idea already stored is made here.
        for (IdeaItem item : ideas) {
            ContentValues values = new ContentValues();
            values.put("ideaid", item.id);
            values.put("bookid", item.bookId);
            values.put("chapterid", item.chapterId);
            values.put("paragraphid", item.paragraphId);
            values.put("uniquecheck", item.unique);
            values.put("userid", item.userId);
            values.put("nick", item.nickName);
            values.put("content", item.content);
            values.put("chapterkey", item.chapterKey);
            values.put("time", item.time);
            values.put("topicid", item.topic_id);
            values.put("circleid", item.circle_id);
            values.put("likenum", item.likeNum);
            // The boolean is stored as 1 or 0, which query reads back by comparing with 1.
            values.put("liked", item.liked ? 1 : 0);
            DBAdapter.getInstance().insert(DBAdapter.TABLENAME_IDEA, null, values);
        }
    }

    /** A chapter's ideas, or a paragraph's when paragraphId is given. */
    public ArrayList<IdeaItem> query(int bookId, int chapterId, Double paragraphId) {
        ArrayList<IdeaItem> list = new ArrayList<>();
        // With paragraphId null, only book and chapter filter the rows; otherwise the paragraph
        // number, turned to text by String.valueOf, is matched too.
        Cursor cursor = paragraphId == null
                ? DBAdapter.getInstance().query(DBAdapter.TABLENAME_IDEA, null, "bookid=? and chapterid=?",
                        new String[]{String.valueOf(bookId), String.valueOf(chapterId)}, null, null, null)
                : DBAdapter.getInstance().query(DBAdapter.TABLENAME_IDEA, null, "bookid=? and chapterid=? and paragraphid=?",
                        new String[]{String.valueOf(bookId), String.valueOf(chapterId), String.valueOf(paragraphId)}, null, null, null);
        // A null cursor yields an empty list rather than null, so callers can always iterate.
        if (cursor == null) {
            return list;
        }
        try {
            while (cursor.moveToNext()) {
                IdeaItem item = new IdeaItem();
                item.id = cursor.getString(cursor.getColumnIndex("ideaid"));
                item.bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
                item.chapterId = cursor.getInt(cursor.getColumnIndex("chapterid"));
                item.paragraphId = cursor.getDouble(cursor.getColumnIndex("paragraphid"));
                item.unique = cursor.getString(cursor.getColumnIndex("uniquecheck"));
                item.userId = cursor.getString(cursor.getColumnIndex("userid"));
                item.nickName = cursor.getString(cursor.getColumnIndex("nick"));
                item.content = cursor.getString(cursor.getColumnIndex("content"));
                item.chapterKey = cursor.getString(cursor.getColumnIndex("chapterkey"));
                item.time = cursor.getLong(cursor.getColumnIndex("time"));
                item.topic_id = cursor.getString(cursor.getColumnIndex("topicid"));
                item.circle_id = cursor.getString(cursor.getColumnIndex("circleid"));
                item.likeNum = cursor.getInt(cursor.getColumnIndex("likenum"));
                item.liked = cursor.getInt(cursor.getColumnIndex("liked")) == 1;
                list.add(item);
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
