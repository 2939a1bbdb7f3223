/*
 * Holds one chapter's id and a flat list of its idea items.
 */
package reader.highlight;

import java.util.ArrayList;

/**
 * 章节笔记集合
 */
public class ChapterIdeas {
    public int chapterId;
    public ArrayList<IdeaItem> paragraphs = new ArrayList<>();

    public ChapterIdeas() {
    }


    public ArrayList<IdeaItem> getParagraphs() {
        return paragraphs;
    }

    public int getChapterId() {
        return chapterId;
    }

    /**
     * 设置一章的段落想法集合
     *
     */
    public void setParagraphs(ArrayList<IdeaItem> paragraphs) {
        // When the current list is null or empty, the argument list itself is adopted and shared
        // rather than copied; otherwise its items are appended, and a null argument then throws
        // from addAll.
        if (this.paragraphs == null || this.paragraphs.size() == 0) {
            this.paragraphs = paragraphs;
        } else {
            this.paragraphs.addAll(paragraphs);
        }
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }
}
