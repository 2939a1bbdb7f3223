package app.gift;

/**
 * What the reader knows of the chapter whose end gets the gift block: the book's template name
 * ("CAD4" for subscribed books), the chapter and the author's words on it.
 */
public class GiftChapterParams {
    public String templateName;
    public int chapterId;
    public String talkContent;
    public int talkCount;
}
