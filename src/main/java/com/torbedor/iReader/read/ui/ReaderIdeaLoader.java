/*
 * Supplies the base idea loader with the plain reader's sources: local ideas are saved highlights
 * that carry a non-empty remark, grouped by chapter and paragraph offset, and remote ideas come
 * from the idea DAO. Each method takes an optional offset, where null means the whole chapter and
 * a value means the single paragraph with that key. Paging is fixed at 10 per page from offset 0,
 * with no page parameter, and posting is not supported.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.feedback.BookIdeaLoader;
import app.feedback.IdeaStore;
import app.idea.IdeaDao;
import reader.highlight.BookHighLightMap;
import reader.highlight.IdeaItem;
import reader.highlight.ParagraphHighLights;

/**
 * The reader's ideas of a chapter (or of one paragraph, given as offset): the reader's own, from
 * its saved highlights, and those fetched from the server.
 */
public class ReaderIdeaLoader extends BookIdeaLoader<Object> {
    /**
     * The same map object the fragment held when this loader was created.
     */
    public final BookHighLightMap mHighLights;

    public ReaderIdeaLoader(BookItem book, BookHighLightMap highLights) {
        super(book, new TreeSet<String>());
        mHighLights = highLights;
    }

    @Override
    public ArrayList<LocalIdeaBean> getLocalIdeas(int chapterId, Double offset, Object o) {
        ArrayList<LocalIdeaBean> list = new ArrayList<>();
        HashMap<Double, ParagraphHighLights> paragraphs = mHighLights.highLights == null ? null : mHighLights.highLights.get(chapterId);
        if (paragraphs == null) {
            return list;
        }
        for (Map.Entry<Double, ParagraphHighLights> paragraph : paragraphs.entrySet()) {
            // Offsets match by Double.equals, so 3.0 selects only the paragraph keyed 3.0.
            if (offset != null && !offset.equals(paragraph.getKey())) {
                continue;
            }
            for (BookHighLight h : paragraph.getValue().highLights) {
                // Highlights without a remark are plain marks, not ideas, and are skipped.
                if (h.remark != null && h.remark.length() > 0) {
                    list.add(h);
                }
            }
        }
        return list;
    }

    /** The reader's core holds each chapter that it shows whole. */
    @Override
    public boolean isChapterCached(int chapterId, Double offset, String chapterKey) {
        return true;
    }

    @Override
    public ArrayList<IdeaItem> getRemoteIdeas(int chapterId, Double offset, Object o) {
        // Remote ideas are queried by the server book id, the chapter and the offset, which may be
        // null for the whole chapter.
        return IdeaDao.getInstance().query(mBook.mBookID, chapterId, offset);
    }

    @Override
    public String getCommentValue(int chapterId, Double offset, Object o, int page, int pageSize) {
        // The comment value is the paragraph offset as text, for example 12.5 gives "12.5"; a
        // whole chapter gives null.
        return offset == null ? null : String.valueOf(offset);
    }

    @Override
    public String getPageParam() {
        return null;
    }

    @Override
    public String getCommentUrl() {
        return URL.URL_IDEA_COMMENT;
    }

    @Override
    public String getIdeaUrl() {
        return URL.URL_IDEA_LIST;
    }

    @Override
    public int sumCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts, int chapterId, Double offset, Object o) {
        // With chapter counts {1.0 -> 2, 4.0 -> 3}, offset 4.0 gives 3, a null offset gives 5, an
        // unknown offset gives 0, and a chapter missing from the map gives 0.
        ConcurrentHashMap<Double, Integer> chapter = counts == null ? null : counts.get(chapterId);
        if (chapter == null) {
            return 0;
        }
        if (offset != null) {
            Integer count = chapter.get(offset);
            return count == null ? 0 : count;
        }
        int sum = 0;
        for (Integer count : chapter.values()) {
            sum += count;
        }
        return sum;
    }

    /** The reader's plain page has no text selection to post an idea on. */
    @Override
    public void submitIdea(int chapterId, Double offset, Object o, int page, int pageSize, String content, IdeaStore.IdeaSubmitCallback callback) {
    }

    @Override
    public int getPageSize(int chapterId, Double offset, Object o) {
        return 10;
    }

    @Override
    public int getMaxCount(int chapterId, Double offset, Object o) {
        // The base class counts the ideas, so the maximum is simply all of them.
        return countIdeas(chapterId, offset, o);
    }

    @Override
    public ArrayList<IdeaItem> pruneIdeas(int chapterId, Double offset, Object o, ArrayList<IdeaItem> arrayList) {
        // Pruning is handed to the base class's filter for this chapter and offset.
        return filterIdeas(chapterId, offset, arrayList);
    }

    @Override
    public int getOffset(int chapterId, Double offset, Object o) {
        return 0;
    }
}
