package com.torbedor.iReader.idea.bean;

/**
 * An idea placed by the percent of the book read rather than by a text range.
 */
public class PercentIdeaBean extends LocalIdeaBean {
    public int noteType;
    public int chapterId;
    public float percent;

    @Override
    public boolean isPercent() {
        return true;
    }

    @Override
    public int getNoteType() {
        return noteType;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }
}
