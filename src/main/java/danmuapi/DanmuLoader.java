/*
 * Builds each danmu address by appending "&"-joined parameters to a URL constant and hands it to a
 * new HttpChannel, which is returned to the caller. The caller's listener gets the answer text,
 * which it then passes to one of the parse methods. Every parser first goes through body(), so a
 * failed or malformed answer ends as null in the same way for all of them.
 */
package danmuapi;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import http.DanmuCacheChecker;
import http.HttpEventListener;

/**
 * The danmu server's calls: a chapter's counts by page, a page's danmus (both through the disk
 * cache) and sending one; and the parsing of their answers ({code, body}).
 */
public class DanmuLoader {

    private static HttpChannel request(String url, int requestType, HttpEventListener listener, DanmuCacheChecker checker) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(listener);
        channel.setCacheChecker(checker);
        // The listener and cache checker are set on the channel before the request is made; 0 is
        // always passed as the last requestUrl argument.
        channel.requestUrl(URL.appendURLParam(url), requestType, 0);
        return channel;
    }

    public HttpChannel requestDanmuCounts(String bookId, int chapterId, int requestType, HttpEventListener listener, DanmuCacheChecker checker) {
        // The parameters begin with "&", so they follow the query that the constant already holds;
        // for example, book "12" and chapter 3 add "&bid=12&cid=3".
        return request(URL.URL_DANMU_COUNTS + "&bid=" + bookId + "&cid=" + chapterId, requestType, listener, checker);
    }

    public HttpChannel requestDanmus(String bookId, int chapterId, int page, int requestType, HttpEventListener listener, DanmuCacheChecker checker) {
        return request(URL.URL_DANMU_LIST + "&bid=" + bookId + "&cid=" + chapterId + "&page=" + page, requestType, listener, checker);
    }

    /**
     * Unlike the two reads, no cache checker is set; the numbers go as strings, so chapter 3 and
     * page 2 are sent as "3" and "2".
     */
    public HttpChannel postDanmu(String content, String bookId, int chapterId, int page, HttpEventListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("bid", bookId);
        params.put("cid", String.valueOf(chapterId));
        params.put("page", String.valueOf(page));
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(listener);
        channel.postUrlParams(URL.appendURLParam(URL.URL_DANMU_POST), params);
        return channel;
    }

    private static Object body(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing or non-numeric "code" defaults to -1 and counts as a failure; a success
            // with no "body" also gives null.
            return json.optInt("code", -1) == 0 ? json.opt("body") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Counts by chapter, then by page; null when the answer is not one. */
    public HashMap<Integer, HashMap<Integer, Integer>> parseDanmuCounts(String text) {
        Object body = body(text);
        // The instanceof test also rejects a null body.
        if (!(body instanceof JSONObject)) {
            return null;
        }
        JSONObject chapters = (JSONObject) body;
        HashMap<Integer, HashMap<Integer, Integer>> counts = new HashMap<>();
        try {
            // The keys are numeric strings: {"5":{"1":3,"2":0}} becomes {5:{1:3, 2:0}}.
            for (Iterator<String> it = chapters.keys(); it.hasNext(); ) {
                String chapter = it.next();
                JSONObject pages = chapters.getJSONObject(chapter);
                HashMap<Integer, Integer> byPage = new HashMap<>();
                for (Iterator<String> pit = pages.keys(); pit.hasNext(); ) {
                    String page = pit.next();
                    byPage.put(Integer.parseInt(page), pages.getInt(page));
                }
                counts.put(Integer.parseInt(chapter), byPage);
            }
        } catch (Exception e) {
            return null;
        }
        return counts;
    }

    public ArrayList<Danmu> parseDanmus(String text) {
        Object body = body(text);
        if (!(body instanceof JSONArray)) {
            return null;
        }
        JSONArray list = (JSONArray) body;
        ArrayList<Danmu> danmus = new ArrayList<>();
        // Entries for which Danmu.fromJson returns null are skipped, so the list can be shorter
        // than the array; an empty array gives an empty list, not null.
        for (int i = 0; i < list.length(); i++) {
            Danmu danmu = Danmu.fromJson(list.optJSONObject(i));
            if (danmu != null) {
                danmus.add(danmu);
            }
        }
        return danmus;
    }

    /** The danmu the server kept; null when it refused it. */
    public Danmu parseDanmu(String text) {
        Object body = body(text);
        // A success body that is an array or a plain value also gives null here.
        return body instanceof JSONObject ? Danmu.fromJson((JSONObject) body) : null;
    }
}
