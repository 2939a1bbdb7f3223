/*
 * Builds the Mine page model from a server body. Each link starts at a default address and is
 * replaced only from an object of the same name in the body. The reading totals stay 0 unless a
 * readTime object is present.
 */
package minemodel;

import com.torbedor.iReader.app.URL;

import org.json.JSONObject;

/**
 * The Mine page's server data: the gift, recharge and VIP links and the reading totals (seconds).
 * Until the server gives them, the links are the store's own pages.
 */
public class MineData {
    public Link gift = new Link(URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Gift.Mine");
    public Link recharge = new Link(URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Pay.Recharge");
    public Link vip = new Link(URL.URL_CHANNEL_VIP);
    public ReadTime readTime = new ReadTime();

    public static MineData parse(JSONObject body) {
        MineData data = new MineData();
        data.gift.url = link(body, "gift", data.gift.url);
        data.recharge.url = link(body, "recharge", data.recharge.url);
        data.vip.url = link(body, "vip", data.vip.url);
        JSONObject time = body.optJSONObject("readTime");
        if (time != null) {
            data.readTime.todayTime = time.optLong("todayTime");
            data.readTime.totalTime = time.optLong("totalTime");
        }
        return data;
    }

    private static String link(JSONObject body, String name, String fallback) {
        JSONObject link = body.optJSONObject(name);
        // For example, {"gift":{"url":""}} yields an empty url. Only a missing gift object or a
        // missing url key keeps the fallback.
        return link == null ? fallback : link.optString("url", fallback);
    }

    public static class Link {
        public String url;

        public Link(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class ReadTime {
        public long todayTime;
        public long totalTime;
    }
}
