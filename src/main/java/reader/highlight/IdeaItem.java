/*
 * A server idea's fields as parsed, with getUIType always giving 2.
 */
package reader.highlight;

/**
 * An idea that the server lists for a chapter's paragraph.
 */
public class IdeaItem extends Idea {
    public static final int UI_TYPE = 2;

    public String id;
    public int bookId;
    public int chapterId;
    public double paragraphId;
    public String unique;
    public String userId;
    public String nickName;
    public String avatar;
    public String content;
    public CharSequence contentFormat;
    public String chapterKey;
    public long time;

    public String getUserId() {
        return userId;
    }

    @Override
    public long getIdeaTime() {
        return time;
    }

    @Override
    public String getUnique() {
        // A null unique comes back as "", so callers comparing keys never get null.
        return unique == null ? "" : unique;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getUIType() {
        return UI_TYPE;
    }
}
