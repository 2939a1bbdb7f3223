package minemodel;

import org.json.JSONObject;

/**
 * The Mine page's server data: the gift, recharge and VIP links and the reading totals (seconds).
 */
public class MineData {
    public Link gift = new Link();
    public Link recharge = new Link();
    public Link vip = new Link();
    public ReadTime readTime = new ReadTime();

    public static MineData parse(JSONObject body) {
        MineData data = new MineData();
        data.gift.url = link(body, "gift");
        data.recharge.url = link(body, "recharge");
        data.vip.url = link(body, "vip");
        JSONObject time = body.optJSONObject("readTime");
        if (time != null) {
            data.readTime.todayTime = time.optLong("todayTime");
            data.readTime.totalTime = time.optLong("totalTime");
        }
        return data;
    }

    private static String link(JSONObject body, String name) {
        JSONObject link = body.optJSONObject(name);
        return link == null ? "" : link.optString("url");
    }

    public static class Link {
        public String url = "";

        public String getUrl() {
            return url;
        }
    }

    public static class ReadTime {
        public long todayTime;
        public long totalTime;
    }
}
