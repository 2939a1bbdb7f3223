package app.cloud;

import java.util.ArrayList;

import app.notes.info.NoteBookInfo;

import org.json.JSONObject;

/**
 * Downloads one book's cloud notebook (its bookmarks and notes) and hands on its NoteBookInfo.
 */
public class ChapDownloadRequest extends BaseCloudTask {
	public String bookUuid;

	public ChapDownloadRequest(String bookUuid, String url, String userName, String sessionKey) {
		super(null, userName, sessionKey, url);
		this.bookUuid = bookUuid;
	}

	@Override
	public void run() {
		get("&bookid=" + bookUuid, new AnswerListener() {
			@Override
			public void onAnswer(JSONObject answer) {
				NoteBookInfo info = new BookNoteParser().parse(answer.optJSONObject("res"));
				onLoaded(info);
				ArrayList<NoteBookInfo> list = new ArrayList<NoteBookInfo>();
				list.add(info);
				onSuccess(list);
			}
		});
	}

	/** What a subclass does with the notebook before the callback hears. */
	public void onLoaded(NoteBookInfo info) {
	}
}
