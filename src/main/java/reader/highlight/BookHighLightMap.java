/*
 * Keeps one book's highlights in a two-level map from chapter id to paragraph id to a
 * ParagraphHighLights bucket, and fills it from the database when the object is built. Adding,
 * updating and paragraph lookups go straight to a bucket by the highlight's mIdea chapterId and
 * paragraphId. Removing or finding by id has to scan every bucket, because the id is not a map
 * key. The highLights field can be null after clear() or after an empty load, so each method
 * checks it first, and only addHighLight creates a new map.
 */
package reader.highlight;

import android.annotation.SuppressLint;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.Collection;
import java.util.HashMap;

/**
 * 划线信息保存
 */
public class BookHighLightMap {
    public HashMap<Integer, HashMap<Double, ParagraphHighLights>> highLights;
    public BookItem book;

    public BookHighLightMap(BookItem book) {
        this.book = book;
        loadHighLights();
    }

    /**
     * A highlight is accepted only when it and its mIdea are non-null and its chapterId is not 0,
     * so add and update ignore chapter-0 highlights.
     */
    private boolean isValidHighLight(BookHighLight h) {
        return h == null || h.mIdea == null || h.mIdea.chapterId == 0 ? false : true;
    }

    /**
     * 新增划线
     */
    @SuppressLint("UseSparseArrays")
    public void addHighLight(BookHighLight h) {
        if (!isValidHighLight(h)) {
            return;
        }
        // Dropping the same id first means that re-adding a highlight whose chapter or paragraph
        // has changed moves it, instead of leaving a stale copy in its old bucket.
        removeHighLightById(h.id);
        if (highLights == null) {
            highLights = new HashMap<>();
        }
        HashMap<Double, ParagraphHighLights> chapter = highLights.get(h.mIdea.chapterId);
        if (chapter == null) {
            chapter = new HashMap<Double, ParagraphHighLights>();
            highLights.put(h.mIdea.chapterId, chapter);
        }
        ParagraphHighLights paragraph = chapter.get(h.mIdea.paragraphId);
        if (paragraph == null) {
            paragraph = new ParagraphHighLights();
            chapter.put(h.mIdea.paragraphId, paragraph);
        }
        paragraph.addHighLight(h);
    }

    public void clear() {
        this.highLights = null;
    }

    /**
     * Asks every non-null paragraph bucket in every chapter to drop the id, because the id cannot
     * be reached through the map keys.
     */
    public void removeHighLightById(long id) {
        if (highLights == null) {
            return;
        }
        Collection<HashMap<Double, ParagraphHighLights>> chapters = highLights.values();
        for (HashMap<Double, ParagraphHighLights> paragraphs : chapters) {
            if (paragraphs == null) {
                continue;
            }
            Collection<ParagraphHighLights> ideas = paragraphs.values();
            for (ParagraphHighLights ideaMap : ideas) {
                if (ideaMap == null) {
                    continue;
                }
                ideaMap.removeHighLight(id);
            }
        }
    }

    /**
     * 修改划线
     */
    public void updateHighLight(BookHighLight h) {
        if (!isValidHighLight(h) || highLights == null) {
            return;
        }
        // Only the bucket for the highlight's current chapter and paragraph is touched, and
        // nothing happens when that bucket does not exist; to move a highlight, use addHighLight.
        HashMap<Double, ParagraphHighLights> paragraphs = highLights.get(h.mIdea.chapterId);
        if (paragraphs == null) {
            return;
        }
        ParagraphHighLights ideas = paragraphs.get(h.mIdea.paragraphId);
        if (ideas == null) {
            return;
        }
        ideas.updateHighLight(h);
    }

    /**
     * Returns the first match in HashMap iteration order, which is unspecified, or null when
     * nothing matches.
     */
    public BookHighLight findHighLight(long id) {
        if (highLights == null) {
            return null;
        }
        Collection<HashMap<Double, ParagraphHighLights>> chapters = highLights.values();
        for (HashMap<Double, ParagraphHighLights> paragraphs : chapters) {
            if (paragraphs == null) {
                continue;
            }
            Collection<ParagraphHighLights> ideas = paragraphs.values();
            for (ParagraphHighLights ideaMap : ideas) {
                if (ideaMap == null) {
                    continue;
                }
                BookHighLight h = ideaMap.findHighLight(id);
                if (h != null) {
                    return h;
                }
            }
        }
        return null;
    }

    /**
     * 获取某段落的划线
     */
    public BookHighLight getParagraphHighLight(int cid, Double paragraphId, String inUi) {
        // Both book and inUi are handed to the bucket's getHighLight, which chooses the highlight
        // that is returned.
        if (highLights == null) {
            return null;
        }
        HashMap<Double, ParagraphHighLights> chapter = highLights.get(cid);
        if (chapter == null) {
            return null;
        }
        ParagraphHighLights ideas = chapter.get(paragraphId);
        return ideas != null ? ideas.getHighLight(book, inUi) : null;
    }

    public ParagraphHighLights getParagraph(int cid, Double paragraphId) {
        if (highLights == null) {
            return null;
        }
        HashMap<Double, ParagraphHighLights> chapter = highLights.get(cid);
        if (chapter == null) {
            return null;
        }
        // The key is unboxed and boxed again, so a null paragraphId throws a NullPointerException
        // here, while getParagraphHighLight would simply miss.
        return chapter.get(paragraphId.doubleValue());
    }

    /**
     * Replaces the whole in-memory map with the database result for book.mID; the constructor
     * calls this, so book must already be set.
     */
    public void loadHighLights() {
        this.highLights = DBAdapter.getInstance().queryHighLightMap(book.mID);
    }
}
