package recommend;

import java.util.ArrayList;

/**
 * What the chapter-end page shows (fastjson bean): the tags to find books by and the daily reading
 * reward.
 */
public class ChapterRecommendBean {
    public ArrayList<Tag> tags;
    public ChapterActInfo chapterActInfo;

    public ArrayList<Tag> getTags() {
        return tags;
    }

    public ChapterActInfo getChapterActInfo() {
        return chapterActInfo;
    }

    /** A tag and the page it opens. */
    public static class Tag {
        public String name;
        public String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /** Today's reading reward: chapters read and those whose coins were received, the milestones. */
    public static class ChapterActInfo {
        public ArrayList<RewardItem> rewardItems;
        public int readChapters;
        public int receivedChapters;
        public boolean rewardToday;
        public boolean bookRewardable;

        public ArrayList<RewardItem> getRewardItems() {
            return rewardItems;
        }

        public int getReadChapters() {
            return readChapters;
        }

        public int getReceivedChapters() {
            return receivedChapters;
        }

        /** False once today's rewards are all done. */
        public boolean hasRewardToday() {
            return rewardToday;
        }

        public boolean isBookRewardable() {
            return bookRewardable;
        }
    }

    /** A milestone: the coins for reading up to the chapter. */
    public static class RewardItem {
        public int chapter;
        public int coins;

        public int getChapter() {
            return chapter;
        }

        public int getCoins() {
            return coins;
        }
    }
}
