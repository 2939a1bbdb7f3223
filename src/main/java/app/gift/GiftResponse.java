package app.gift;

import java.util.List;

/**
 * The chapter-end gift answer, as fastjson reads it: {code, msg, data: {type, inviteTip,
 * background: {backgroundId, items}, senders, authors, audios, template}}.
 */
public class GiftResponse {
    public int code;
    public String msg;
    public GiftResponseData data;

    public static class GiftResponseData {
        /** 0 gift, 1 audio, 2 audio tip. */
        public int type;
        public String inviteTip;
        public GiftResponseBackground background;
        public List<GiftResponseSender> senders;
        public List<GiftResponseAuthor> authors;
        public List<GiftResponseAudio> audios;
        public GiftResponseTemplate template;
    }

    public static class GiftResponseBackground {
        public String backgroundId;
        public List<GiftResponseItem> items;
    }

    /** The author's gift block: the author's id, name and avatar. */
    public static class GiftResponseItem {
        public int id;
        public String authorId;
        public String name;
        public String url;
    }

    public static class GiftResponseSender {
        public String name;
        public String fallbackName;
        public String avatarUrl;
        public String desc;
        /** 1 low, 2 middle, 3 high price. */
        public int backgroundType;
    }

    public static class GiftResponseAuthor {
        public String url;
        /** The author's voice message, in seconds. */
        public int duration;
    }

    public static class GiftResponseAudio {
        public String avatarUrl;
        public String tip;
    }

    /** The block's button texts, as the server words them. */
    public static class GiftResponseTemplate {
        public String sendGiftText;
        public String talkText;
    }
}
