package com.torbedor.iReader.cartoon.danmu.model;

import org.json.JSONObject;

/** One danmu: its text, the page it is on (book, chapter, page) and its lane (arc, 0 to 5). */
public class Danmu {
    /** Longer texts are cut to this many characters and an ellipsis. */
    public static final int MAX_LENGTH = 30;

    public String id;
    public String content;
    public String bookId;
    public String chapterId;
    public String bookPage;
    public int arc;
    /** Sent by this reader now (drawn marked). */
    public boolean mine;

    public static Danmu fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        Danmu danmu = new Danmu();
        danmu.id = json.optString("id");
        danmu.content = json.optString("content");
        danmu.bookId = json.optString("bookId");
        danmu.chapterId = json.optString("chapterId");
        danmu.bookPage = json.optString("bookPage");
        danmu.arc = json.optInt("arc");
        return danmu;
    }

    /** One line of text to draw: line breaks become spaces, and a long text is cut. */
    public void formatContent() {
        String text = content == null ? "" : content.replaceAll("\\s+", " ").trim();
        content = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) + "…" : text;
    }
}
