/*
 * Fetches the user's cloud notebooks with a GET that adds no parameters. Each entry of "res"
 * becomes a NoteBook with its id, name, type, update time and bookmark and note counts.
 */
package app.cloud;

import com.torbedor.iReader.cloud3.vo.NoteBook;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's cloud notebooks: each book with notes in the cloud and its counts.
 */
public class NoteBooksTask extends BaseCloudTask {

	public NoteBooksTask(String url, String userName, String sessionKey) {
		super(null, userName, sessionKey, url);
	}

	@Override
	public void run() {
		get("", new AnswerListener() {
			@Override
			public void onAnswer(JSONObject answer) {
				ArrayList<NoteBook> books = new ArrayList<NoteBook>();
				JSONArray res = answer.optJSONArray("res");
				// A missing "res" array gives an empty list, still reported as success. Missing
				// fields fall back to empty strings or zero.
				for (int i = 0; res != null && i < res.length(); i++) {
					JSONObject json = res.optJSONObject(i);
					NoteBook book = new NoteBook();
					book.mUnique = json.optString("bookid");
					book.mBookName = json.optString("bookname");
					book.mBookType = json.optInt("booktype");
					book.mLastUpdateTime = json.optLong("lastupdatetime");
					book.mMarknums = json.optInt("marknums");
					book.mNotenums = json.optInt("notenums");
					books.add(book);
				}
				onSuccess(books);
			}
		});
	}
}
