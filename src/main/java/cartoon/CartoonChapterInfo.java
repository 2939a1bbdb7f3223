/*
 * Parses a head order answer. The "Data" object's "Charging" part gives the fee type, price and
 * order URL, and its "Chapter" part gives the name, page index, comment switch and sale-page
 * links. An answer that fails to parse, or that lacks Data or Chapter, leaves the remaining fields
 * at their defaults (null or 0). chapterData is transient, so it is not written when the object is
 * serialized.
 */
package cartoon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A chapter to be bought, as its head order answers it (Data.Charging and Data.Chapter): name,
 * fee type and price parameter, the page it was asked for, its comment switch and the links of its
 * sale page.
 */
public class CartoonChapterInfo implements Serializable {
    public String name;
    public int feeType;
    public int payParam;
    public int pageIndex;
    public String orderUrl;
    public CommentInfo commentInfo;
    public CartoonChapterPage chapterPage;
    public transient JSONObject chapterData;

    public CartoonChapterInfo(String body) {
        JSONObject data = null;
        try {
            // A body that is not JSON, or is null, throws here and is caught. data then stays null
            // and every field keeps its default.
            data = new JSONObject(body).optJSONObject("Data");
        } catch (Exception e) {
            // not an order answer: an empty chapter
        }
        if (data == null) {
            return;
        }
        JSONObject charging = data.optJSONObject("Charging");
        if (charging != null) {
            feeType = charging.optInt("FeeType");
            payParam = charging.optInt("Price");
            // optString gives "" for a missing OrderUrl, so orderUrl is never null once Charging
            // exists.
            orderUrl = charging.optString("OrderUrl");
        }
        chapterData = data.optJSONObject("Chapter");
        // Without Chapter, the charging fields are kept, but name, commentInfo and chapterPage
        // stay null.
        if (chapterData == null) {
            return;
        }
        name = chapterData.optString("name");
        // A missing pageIndex counts as page 1, not 0.
        pageIndex = chapterData.optInt("pageIndex", 1);
        commentInfo = new CommentInfo();
        commentInfo.enabled = chapterData.optBoolean("comment");
        chapterPage = new CartoonChapterPage();
        JSONArray links = chapterData.optJSONArray("links");
        // A missing links array leaves the list empty; entries that are not objects are skipped.
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject item = links.optJSONObject(i);
            if (item != null) {
                CartoonChapterPage.CartoonPageLink link = new CartoonChapterPage.CartoonPageLink();
                link.url = item.optString("url");
                link.type = item.optString("type");
                link.text = item.optString("text");
                chapterPage.links.add(link);
            }
        }
    }

    public static class CommentInfo implements Serializable {
        public boolean enabled;
    }

    public static class CartoonChapterPage implements Serializable {
        public List<CartoonPageLink> links = new ArrayList<>();

        public static class CartoonPageLink implements Serializable {
            public String url;
            public String type;
            public String text;
        }
    }
}
