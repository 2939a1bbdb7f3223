/*
 * Holds one chapter's id and its idea items grouped under paragraph-offset keys.
 */
package reader.highlight;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 章节笔记集合
 */
public class ChapterParagraphs {
    public int chapterId;
    /**
     * 段落offset，对应段落笔记
     */
    public HashMap<Double, ArrayList<IdeaItem>> paragraphs = new HashMap<>();

    public ChapterParagraphs() {
    }


    public HashMap<Double, ArrayList<IdeaItem>> getParagraphs() {
        return paragraphs;
    }

    public int getChapterId() {
        return chapterId;
    }

    /**
     * 设置一章的段落想法集合
     *
     */
    public void setParagraphs(HashMap<Double, ArrayList<IdeaItem>> ideas) {
        // Adopts the given map itself when the current one is null or empty; otherwise putAll
        // replaces the whole list for any offset both maps hold, instead of combining the two
        // lists.
        if (this.paragraphs == null || this.paragraphs.size() == 0) {
            this.paragraphs = ideas;
        } else {
            this.paragraphs.putAll(ideas);
        }
    }

    public void setChapterId(int chapterId) {
        this.chapterId = chapterId;
    }
}
