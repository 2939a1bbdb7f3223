package app.feedback;

import com.torbedor.iReader.read.Book.BookItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import reader.highlight.HighLightStore;
import reader.highlight.IdeaItem;

/**
 * Fetches the ideas of a span of a book's chapters: for each chapter its paragraphs' idea counts,
 * and the ideas themselves.
 */
public class IdeaRequest extends HttpJsonChannel<HighLightStore> {
    public final BookItem mBook;
    public final boolean mIncludeOthers;

    public IdeaRequest(BookItem book, boolean includeOthers) {
        mBook = book;
        mIncludeOthers = includeOthers;
    }

    public void start(ResultCallback<HighLightStore> callback) {
        setListener(callback);
    }

    public void send(String url) {
        requestGet(url);
    }

    /** body: {chapters: [{chapterId, paragraphs: [{paragraphId, count}]}], ideas: [...]} */
    @Override
    public HighLightStore parseBody(String result) throws JSONException {
        JSONObject body = new JSONObject(result);
        HighLightStore store = new HighLightStore();
        JSONArray chapters = body.optJSONArray("chapters");
        HashMap<Integer, HashMap<Double, ArrayList<IdeaItem>>> byChapter = new HashMap<>();
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject chapter = chapters.getJSONObject(i);
            int chapterId = chapter.getInt("chapterId");
            store.addChapterId(chapterId);
            byChapter.put(chapterId, new HashMap<Double, ArrayList<IdeaItem>>());
        }
        ArrayList<IdeaItem> ideas = new ArrayList<>();
        JSONArray list = body.optJSONArray("ideas");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            IdeaItem item = new IdeaItem();
            item.id = json.optString("id");
            item.bookId = mBook.mBookID;
            item.chapterId = json.optInt("chapterId");
            item.paragraphId = json.optDouble("paragraphId", 0);
            item.unique = json.optString("unique", item.id);
            item.userId = json.optString("userId");
            item.nickName = json.optString("nick");
            item.content = json.optString("content");
            item.chapterKey = json.optString("chapterKey");
            item.time = json.optLong("time");
            item.topic_id = json.optString("topicId");
            item.circle_id = json.optString("circleId");
            item.likeNum = json.optInt("likeNum");
            item.liked = json.optBoolean("liked");
            ideas.add(item);
            HashMap<Double, ArrayList<IdeaItem>> paragraphs = byChapter.get(item.chapterId);
            if (paragraphs != null) {
                ArrayList<IdeaItem> paragraph = paragraphs.get(item.paragraphId);
                if (paragraph == null) {
                    paragraph = new ArrayList<>();
                    paragraphs.put(item.paragraphId, paragraph);
                }
                paragraph.add(item);
            }
        }
        for (Integer chapterId : byChapter.keySet()) {
            store.updateParagraphCounts(chapterId, byChapter.get(chapterId), 0);
        }
        // The counts that the body gives take the place of those of the list, which may hold fewer.
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONArray paragraphs = chapters.getJSONObject(i).optJSONArray("paragraphs");
            for (int j = 0; paragraphs != null && j < paragraphs.length(); j++) {
                store.getParagraphCounts().get(chapters.getJSONObject(i).getInt("chapterId"))
                        .put(paragraphs.getJSONObject(j).getDouble("paragraphId"), paragraphs.getJSONObject(j).getInt("count"));
            }
        }
        store.setIdeas(ideas);
        return store;
    }
}
