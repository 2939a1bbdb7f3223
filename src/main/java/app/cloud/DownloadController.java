package app.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deletes notes of one book from the cloud by their unique keys (type 1 bookmarks, 2 highlights,
 * 3 other notes); the callback gets the keys deleted.
 */
public class DownloadController extends BaseCloudTask {
	public int type;
	public String bookId;
	public ArrayList<String> noteIds;

	public DownloadController(int type, String bookId, ArrayList<String> noteIds, String userName, String sessionKey, String url) {
		super(null, userName, sessionKey, url);
		this.type = type;
		this.bookId = bookId;
		this.noteIds = noteIds;
	}

	@Override
	public void run() {
		try {
			JSONObject json = new JSONObject().put("type", type).put("bookid", bookId).put("ids", new JSONArray(noteIds));
			post(json, new AnswerListener() {
				@Override
				public void onAnswer(JSONObject answer) {
					onSuccess(noteIds);
				}
			});
		} catch (Exception e) {
			onError(ERROR_NET);
		}
	}
}
