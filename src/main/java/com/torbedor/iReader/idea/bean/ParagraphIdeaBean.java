package com.torbedor.iReader.idea.bean;

/**
 * Where a highlight's idea sits: its chapter, its paragraph and the offset in it, and whether it is
 * public (noteType 1) or private (2).
 */
public class ParagraphIdeaBean {
    public int noteType;
    public int chapterId;
    public double paragraphId;
    public int paragraphOffset;
}
