package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * What a cloud backup uploads: one item per book with the notes the cloud lacks.
 */
public class SyncResult {
    public ArrayList<NoteItem> items;

    public void setItems(ArrayList<NoteItem> items) {
        this.items = items;
    }

    /** {"books": [each item's JSON]}; no items give an empty list. */
    public JSONObject getJSONObject() throws JSONException {
        JSONArray books = new JSONArray();
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            books.put(items.get(i).json);
        }
        return new JSONObject().put("books", books);
    }

    /** One book's upload. */
    public static class NoteItem {
        public final JSONObject json;

        public NoteItem(JSONObject json) {
            this.json = json;
        }
    }
}
