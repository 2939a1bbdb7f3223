package voice;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * What the voice player tells the app: a cancel, the end, a media error, a chapter that needs
 * its fee, a state change and a chapter loaded.
 */
public abstract class VoiceBaseListener {
    public abstract void cancel(int state, int bookId);

    public abstract void onCompletion(ChapterBean chapterBean);

    public abstract void onMediaError(int what, int extra, Exception e);

    public abstract void loadFeeTasker(ChapterBean chapterBean);

    public abstract void onPlayerStateChanged(ChapterBean chapterBean, String bookName, int state);

    public abstract void loadPlayTaskerFinish(ChapterBean chapterBean, String bookName);
}
