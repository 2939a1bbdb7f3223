package com.torbedor.iReader.idea.bean;

import reader.highlight.Idea;

/**
 * A note that the reader keeps on this device: the quoted text (summary) between positionS and
 * positionE, its remark, and style, the time it was written.
 */
public abstract class LocalIdeaBean extends Idea {
    public static final int UI_TYPE = 1;

    public long id;
    public long bookId;
    public String positionS;
    public String positionE;
    public String summary;
    public String remark;
    public CharSequence remarkFormat;
    public CharSequence remarkSimpleFormat;
    /** The time the note was written. */
    public long style;
    public String unique;

    /** A percent idea is tied to a place in the book by percent, not by a text range. */
    public abstract boolean isPercent();

    /** The note type: 1 public, 2 private. */
    public abstract int getNoteType();

    public abstract int getChapterId();

    public boolean isPrivate() {
        return getNoteType() != 1;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public long getIdeaTime() {
        return style;
    }

    @Override
    public String getUnique() {
        return unique == null ? "" : unique;
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public int getUIType() {
        return UI_TYPE;
    }
}
