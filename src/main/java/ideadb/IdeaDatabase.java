package ideadb;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import reader.highlight.HighLightPosition;

/**
 * The idea counts of a book's chapters that the reader holds no longer in memory (the ideacount
 * table of book.db): per chapter, paragraph offset and whether they are the reader's own.
 * A HighLightPosition comes with the book id as chapterId and the chapter as paragraphId.
 */
public class IdeaDatabase {
    private static final IdeaDatabase INSTANCE = new IdeaDatabase();

    public static IdeaDatabase getInstance() {
        return INSTANCE;
    }

    public void deleteChapters(int bookId, boolean fromUser, Integer[] chapters) {
        for (Integer chapter : chapters) {
            DBAdapter.getInstance().delete(DBAdapter.TABLENAME_IDEA_COUNT, "bookid=? and fromuser=? and chapterid=?",
                    new String[]{String.valueOf(bookId), fromUser ? "1" : "0", String.valueOf(chapter)});
        }
    }

    public void insert(List<HighLightPosition> positions) {
        for (HighLightPosition position : positions) {
            ContentValues values = new ContentValues();
            values.put("bookid", position.chapterId);
            values.put("chapterid", position.paragraphId);
            values.put("paragraphoffset", position.offset);
            values.put("count", position.index);
            values.put("fromuser", position.isIdea ? 1 : 0);
            DBAdapter.getInstance().insert(DBAdapter.TABLENAME_IDEA_COUNT, null, values);
        }
    }

    /** The stored counts of those chapters, by chapter and paragraph offset; chapters with none are absent. */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> queryChapters(int bookId, boolean fromUser, Integer[] chapters) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts = new ConcurrentHashMap<>();
        for (Integer chapter : chapters) {
            Cursor cursor = DBAdapter.getInstance().query(DBAdapter.TABLENAME_IDEA_COUNT, null, "bookid=? and fromuser=? and chapterid=?",
                    new String[]{String.valueOf(bookId), fromUser ? "1" : "0", String.valueOf(chapter)}, null, null, null);
            if (cursor == null) {
                continue;
            }
            try {
                while (cursor.moveToNext()) {
                    ConcurrentHashMap<Double, Integer> paragraphs = counts.get(chapter);
                    if (paragraphs == null) {
                        paragraphs = new ConcurrentHashMap<>();
                        counts.put(chapter, paragraphs);
                    }
                    paragraphs.put(cursor.getDouble(cursor.getColumnIndex("paragraphoffset")), cursor.getInt(cursor.getColumnIndex("count")));
                }
            } finally {
                cursor.close();
            }
        }
        return counts;
    }

    public void removeChapterIds(int bookId, List<Integer> chapters) {
        for (Integer chapter : chapters) {
            DBAdapter.getInstance().delete(DBAdapter.TABLENAME_IDEA_COUNT, "bookid=? and chapterid=?",
                    new String[]{String.valueOf(bookId), String.valueOf(chapter)});
        }
    }
}
