package app.chapter;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.vellelor.cata.akmh.R;

import java.util.HashMap;
import java.util.Map;

import app.gift.GiftChapterParams;
import app.gift.GiftResponse;

/**
 * The gift block's "talk to the author" slots, and the escaping of every slot's value for the
 * block's markup.
 */
public class GiftParamsBuilder {

    /** The talk-author slots; empty when the block has none or the author said nothing. */
    public static Map<String, String> buildParams(String bookId, GiftChapterParams params, boolean hasTalkAuthorParams) {
        Map<String, String> map = new HashMap<>();
        if (!hasTalkAuthorParams || TextUtils.isEmpty(params.talkContent)) {
            return map;
        }
        map.put("AuthorTalk", params.talkContent);
        map.put("AuthorTalkCount", String.valueOf(params.talkCount));
        map.put("jumpAuthorTalkURL", "iReaderAuthorTalk://" + bookId + "/" + params.chapterId);
        return map;
    }

    /**
     * The slots with their values escaped for markup, plus the author's id and the button texts:
     * the server's, else the app's.
     */
    public static Map<String, String> encodeParams(Map<String, String> params, String authorId, GiftResponse.GiftResponseTemplate template) {
        Map<String, String> encoded = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encoded.put(entry.getKey(), entry.getValue() == null ? "" : TextUtils.htmlEncode(entry.getValue()));
        }
        encoded.put("AuthorId", authorId == null ? "" : TextUtils.htmlEncode(authorId));
        encoded.put("SendGiftText", TextUtils.htmlEncode(template != null && !TextUtils.isEmpty(template.sendGiftText)
                ? template.sendGiftText : APP.getString(R.string.gift_send)));
        encoded.put("TalkText", TextUtils.htmlEncode(template != null && !TextUtils.isEmpty(template.talkText)
                ? template.talkText : APP.getString(R.string.gift_talk_to_author)));
        return encoded;
    }
}
