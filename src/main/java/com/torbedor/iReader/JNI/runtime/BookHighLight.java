package com.torbedor.iReader.JNI.runtime;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;

/**
 * A highlight the reader drew: its colour, its range as position strings (positionS/E) and as
 * core offsets (positionSL/EL), and the idea (mIdea) that places it by chapter and paragraph.
 */
public class BookHighLight extends LocalIdeaBean {
    public int color;
    public long positionSL;
    public long positionEL;
    public ParagraphIdeaBean mIdea;

    @Override
    public boolean isPercent() {
        return false;
    }

    @Override
    public int getNoteType() {
        return mIdea == null ? 0 : mIdea.noteType;
    }

    @Override
    public int getChapterId() {
        return mIdea == null ? 0 : mIdea.chapterId;
    }
}
