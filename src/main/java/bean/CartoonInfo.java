package bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A comic's reading info, as the reading-info answer gives it: VIP state, chapter, fee and ad items. */
public class CartoonInfo {
    public VipInfo vipInfo;
    public ChapterInfo chapterInfo;
    public FeeInfo feeInfo;
    public List<AdItem> adItems = new ArrayList<>();

    /** Reads the answer's "body": vip, chapter, fee and ads objects; a missing one stays null. */
    public static CartoonInfo parse(JSONObject body) {
        CartoonInfo info = new CartoonInfo();
        JSONObject vip = body.optJSONObject("vip");
        if (vip != null) {
            info.vipInfo = new VipInfo();
            info.vipInfo.isVip = vip.optBoolean("isVip");
            info.vipInfo.expireSoon = vip.optBoolean("expireSoon");
            info.vipInfo.feeUrl = vip.optString("feeUrl");
        }
        JSONObject chapter = body.optJSONObject("chapter");
        if (chapter != null) {
            info.chapterInfo = new ChapterInfo();
            info.chapterInfo.chapterId = chapter.optInt("chapterId");
            info.chapterInfo.expireTime = chapter.optLong("expireTime");
        }
        JSONObject fee = body.optJSONObject("fee");
        if (fee != null) {
            info.feeInfo = new FeeInfo();
            info.feeInfo.bookId = fee.optString("bookId");
            info.feeInfo.bookName = fee.optString("bookName");
            info.feeInfo.authorName = fee.optString("authorName");
        }
        JSONArray ads = body.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            if (ad != null) {
                AdItem item = new AdItem();
                item.id = ad.optInt("id");
                item.text = ad.optString("text");
                item.url = ad.optString("url");
                item.type = ad.optString("type");
                item.action = ad.optString("action");
                info.adItems.add(item);
            }
        }
        return info;
    }

    public static class VipInfo {
        public String bookId;
        public boolean isVip;
        /** The VIP runs out soon: the reader offers to renew it. */
        public boolean expireSoon;
        public String feeUrl;
    }

    public static class ChapterInfo {
        public int chapterId;
        /** Until when (seconds) the chapter's free trial runs. */
        public long expireTime;
    }

    public static class FeeInfo {
        public String bookId;
        public String bookName;
        public String authorName;
    }

    /** An ad item shown on the reader; its action "full_h5" opens its page full screen. */
    public static class AdItem {
        public int id;
        public String text;
        public String url;
        public String type;
        public String action;
    }
}
