package voice;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * What the voice player plays now.
 */
public class VoiceBookKeyUtil {
    public static final VoiceBookKeyUtil instance = new VoiceBookKeyUtil();

    /** The chapter playing now; null while no voice book plays. */
    public volatile ChapterBean currentChapter;

    public static VoiceBookKeyUtil getInstance() {
        return instance;
    }
}
