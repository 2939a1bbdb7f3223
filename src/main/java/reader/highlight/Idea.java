package reader.highlight;

/**
 * An idea shown under a paragraph: the reader's own (LocalIdeaBean) or one from the server
 * (IdeaItem), with its like state and its author's circle and topic.
 */
public abstract class Idea implements UiTypeProvider {
    public String topic_id;
    public String circle_id;
    public int likeNum;
    public boolean liked;
    public boolean isAuthor;
    public boolean is_vip;
    public int level;
    public int userVipStatus;

    /** The time the idea was written; lists are sorted newest first by it. */
    public abstract long getIdeaTime();

    /** The key that one idea has both locally and on the server. */
    public abstract String getUnique();

    public abstract String getId();

    public String getCycleId() {
        return circle_id;
    }

    public String getTopicId() {
        return topic_id;
    }
}
