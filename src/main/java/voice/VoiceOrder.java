package voice;

/**
 * An order for a voice chapter's fee.
 */
public class VoiceOrder {
    public int bookId;
    public int chapterId;
}
