/*
 * Gathers note data for a book: chapter ids, a sorted id set, labels, an idea list, and
 * per-chapter maps from paragraph offset to idea count, kept separately for settled and pending
 * ideas. The two count maps and labels are concurrent maps, but chapterIds, sortedIds and ideas
 * are plain collections. updateParagraphCounts writes settled counts and clears the matching
 * pending entries, while adjustPendingCount changes pending counts one at a time.
 */
package reader.highlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class HighLightStore {
    /**
     * No method in this class synchronizes on this object.
     */
    public Object lock = new Object();

    /**
     * 笔记中的目录
     */
    public ArrayList<Integer> chapterIds = new ArrayList<>();
    /**
     * 笔记目录排序ID
     */
    public TreeSet<Integer> sortedIds = new TreeSet<>();
    /**
     * 笔记章节的ChapterId、ParagraphId、个数
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> paragraphCounts = new ConcurrentHashMap<>();
    /**
     * 笔记章节的ChapterId、ParagraphId、个数(未定稿)
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> pendingCounts = new ConcurrentHashMap<>();
    /**
     * 标签
     */
    public ConcurrentHashMap<Integer, String> labels;
    /**
     * 想法列表
     */
    public ArrayList<IdeaItem> ideas;
    public String title;

    /**
     * 获取未定稿的划线段落个数
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getPendingCounts() {
        return pendingCounts;
    }

    public HighLightStore() {
        labels = new ConcurrentHashMap<>();
        ideas = new ArrayList<>();
    }

    /**
     * Chapter ids from o are appended without a duplicate check, unlike addChapterId. Existing
     * counts for those chapters are dropped before o's counts are copied, so o's counts replace
     * them rather than add to them. pendingCounts, ideas and title are not merged.
     */
    public void merge(HighLightStore o) {
        if (o == null) {
            return;
        }
        if (o.chapterIds != null) {
            chapterIds.addAll(o.chapterIds);
            for (int i = 0; i < o.chapterIds.size(); i++) {
                paragraphCounts.remove(o.chapterIds.get(i));
            }
        }

        // paragraphCounts is null only if it was reassigned; in that case o's map is shared, not
        // copied, and the labels branch below does the same.
        if (paragraphCounts == null) {
            paragraphCounts = o.paragraphCounts;
        } else if (o.paragraphCounts != null) {
            paragraphCounts.putAll(o.paragraphCounts);
        }

        if (o.sortedIds != null) {
            sortedIds.addAll(o.sortedIds);
        }
        if (labels == null) {
            labels = o.getLabels();
        } else if (o.getLabels() != null) {
            labels.putAll(o.getLabels());
        }

    }

    public void putLabels(HashMap<Integer, String> labels) {
        if (labels != null) {
            this.labels.putAll(labels);
        }
    }

    public void addSortedId(int sortedId) {
        sortedIds.add(sortedId);
    }

    public void addChapterId(int id) {
        if (!chapterIds.contains(id)) {
            chapterIds.add(id);
        }
    }

    /**
     * 调整未定稿段落的想法数量
     */
    public void adjustPendingCount(int chapterId, double paragraphOffset, boolean add) {
        // Read-then-write is not atomic, so concurrent calls on one key can lose an update.
        // Example: with no entry for offset 12.0, add stores 1; a later remove brings it to 0 and
        // deletes the entry; a remove on a missing entry stores -1.
        ConcurrentHashMap<Double, Integer> chapter = pendingCounts.get(chapterId);
        if (chapter == null) {
            chapter = new ConcurrentHashMap<>();
            pendingCounts.put(chapterId, chapter);
        }
        Integer count = chapter.get(paragraphOffset);
        int value = (count == null ? 0 : count) + (add ? 1 : -1);
        if (value != 0) {
            chapter.put(paragraphOffset, value);
        } else {
            chapter.remove(paragraphOffset);
        }
    }

    /**
     * 添加想法记录
     */
    public void putParagraphCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> newParagraphCounts) {
        if (newParagraphCounts != null) {
            paragraphCounts.putAll(newParagraphCounts);
        }
    }

    /**
     * 更新想法记录
     */
    public void updateParagraphCounts(int cid, HashMap<Double, ArrayList<IdeaItem>> paragraphs, int sort) {
        // For each offset given, stores the size of its list, or drops the entry when the list is
        // null or empty. For example, {5.0:[a,b], 7.0:[]} sets 5.0 to 2 and removes 7.0. Offsets
        // that are not given keep their old counts.
        ConcurrentHashMap<Double, Integer> chapter = paragraphCounts.get(cid);
        ConcurrentHashMap<Double, Integer> pendingChapter = pendingCounts.get(cid);
        if (chapter == null) {
            chapter = new ConcurrentHashMap<Double, Integer>();
            paragraphCounts.put(cid, chapter);
        }
        for (Iterator<Double> it = paragraphs.keySet().iterator(); it.hasNext(); ) {
            Double paragraphId = it.next();
            ArrayList<IdeaItem> ideas = paragraphs.get(paragraphId);
            int count = ideas == null ? 0 : ideas.size();
            if (count == 0) {
                chapter.remove(paragraphId);
            } else {
                chapter.put(paragraphId, count);
            }

            // 不再是未定稿，移除对应的pending项
            if (pendingChapter != null) {
                pendingChapter.remove(paragraphId);
            }
        }
    }

    /**
     * 获取所有的标签
     */
    public ConcurrentHashMap<Integer, String> getLabels() {
        return labels;
    }

    public ArrayList<IdeaItem> getIdeas() {
        return ideas;
    }

    public ArrayList<Integer> getChapterIds() {
        return chapterIds;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getParagraphCounts() {
        return paragraphCounts;
    }

    public boolean containsChapterId(int chapterId) {
        return chapterIds.contains(chapterId);
    }

    /**
     * Checks paragraphCounts rather than chapterIds, so it is true for any chapter with a count
     * map, even an empty one.
     */
    public boolean containsParagraph(int chapterId) {
        return paragraphCounts.containsKey(chapterId);
    }

    /**
     * Removes counts only; chapterIds and sortedIds still hold these ids.
     */
    public void removeChapters(Integer... cids) {
        for (int i = 0; i < cids.length; i++) {
            paragraphCounts.remove(cids[i]);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIdeas(ArrayList<IdeaItem> ideas) {
        this.ideas = ideas;
    }
}
