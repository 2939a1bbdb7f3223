package danmu;

/** The comic reader's danmu types: a pop-up's info, the ad settings, a chapter's trial item, and the danmu listener. */
public class CartoonDanmuManager {
    /** A danmu pop-up's text and where it shows. */
    public static class PopInfo {
        public String text;
        public int pageIndex;
    }

    /** How often the reader's ad items come in between danmu. */
    public static class AdConfig {
        public int interval;
    }

    /** A chapter under trial: until when (seconds) it may be read. */
    public static class CartoonChapterItem {
        public int chapterId;
        public long expireTime;
    }

    /** Told of danmu sent on a page. */
    public interface Listener {
        void onDanmuSent(int pageIndex);
    }
}
