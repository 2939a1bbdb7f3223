/*
 * Turns a notebook's JSON into models. The meta object becomes NoteBookMeta, a page object becomes
 * NotePage with its pictures, and the resource array becomes an md5-to-name map. A flat info
 * object becomes a string map, and the content file is read as text through FILE. Most fields use
 * opt getters, so a missing key yields empty text, zero or null. A page's width and height and
 * each resource's md5 and resName are required and throw JSONException when absent.
 */
package notes.engine;

import android.graphics.Color;

import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a notebook's JSON files; each key is the name of the field it fills.
 */
public class NoteParser {
    public static NoteBook2.NoteBookMeta parseMeta(JSONObject json) throws JSONException {
        NoteBook2.NoteBookMeta meta = new NoteBook2.NoteBookMeta();
        meta.title = json.optString("title");
        meta.bookName = json.optString("bookName");
        meta.size = json.optLong("size");
        meta.author = json.optString("author");
        meta.modifiedAt = json.optLong("modifiedAt");
        meta.version = json.optInt("version");
        // The null fallback keeps an absent optional file name null rather than empty text, so
        // callers can tell the file is missing.
        meta.pagesFile = json.optString("pagesFile", null);
        meta.infoFile = json.optString("infoFile", null);
        meta.contentFile = json.optString("contentFile", null);
        meta.pageNames = new ArrayList<>();
        JSONArray names = json.optJSONArray("pageNames");
        // A missing pageNames array leaves an empty list, never null, so the page count becomes 0.
        for (int i = 0; names != null && i < names.length(); i++) {
            meta.pageNames.add(names.getString(i));
        }
        return meta;
    }

    public static NotePage parsePage(JSONObject json) throws JSONException {
        NotePage page = new NotePage();
        page.width = json.getInt("width");
        page.height = json.getInt("height");
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
        // others, which this method does not catch. A missing key gives white.
        page.backgroundColor = json.has("backgroundColor") ? Color.parseColor(json.getString("backgroundColor")) : Color.WHITE;
        JSONArray pics = json.optJSONArray("pics");
        for (int i = 0; pics != null && i < pics.length(); i++) {
            page.pics.add(parsePic(pics.getJSONObject(i)));
        }
        if (json.has("overlayPic")) {
            page.overlayPic = parsePic(json.getJSONObject("overlayPic"));
        }
        return page;
    }

    private static NotePage.PicInfo parsePic(JSONObject json) {
        NotePage.PicInfo pic = new NotePage.PicInfo();
        pic.resName = json.optString("resName");
        pic.md5 = json.optString("md5");
        pic.picOri = json.optInt("picOri");
        // Each coordinate defaults to 0 when absent, and the double is narrowed to float.
        pic.left = (float) json.optDouble("left", 0);
        pic.top = (float) json.optDouble("top", 0);
        pic.right = (float) json.optDouble("right", 0);
        pic.bottom = (float) json.optDouble("bottom", 0);
        return pic;
    }

    /** The resource table: [{md5, resName}], a page's base picture under the page's name. */
    public static Map<String, String> parseResources(JSONArray json) throws JSONException {
        Map<String, String> resources = new HashMap<>();
        for (int i = 0; i < json.length(); i++) {
            // With a duplicate md5, the later entry's resName replaces the earlier one.
            resources.put(json.getJSONObject(i).getString("md5"), json.getJSONObject(i).getString("resName"));
        }
        return resources;
    }

    public static Map<String, String> parseInfo(JSONObject json) {
        Map<String, String> info = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is stored as its string form; a nested object or array is kept as its
            // JSON text.
            info.put(key, json.optString(key));
        }
        return info;
    }

    public static String parseContent(String path) {
        return FILE.readPathContent(path);
    }
}
