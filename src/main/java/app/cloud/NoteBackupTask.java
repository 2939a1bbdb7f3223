/*
 * Uploads a single note as a one-book sync payload. run builds a notebook entry with empty marks,
 * scales and notes, puts the note into one of them, wraps the entry in a SyncResult and posts it.
 * On success the callback gets an empty list.
 */
package app.cloud;

import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;

import java.util.ArrayList;

import model.SyncResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up one note into its cloud notebook at once, outside a book's full backup.
 */
public class NoteBackupTask extends BaseCloudTask {
	public NoteBook noteBook;
	public LocalIdeaBean idea;
	public String batchFlag;

	public NoteBackupTask(NoteBook noteBook, LocalIdeaBean idea, String url, String userName, String sessionKey, String batchFlag) {
		super(null, userName, sessionKey, url);
		this.noteBook = noteBook;
		this.idea = idea;
		this.batchFlag = batchFlag;
	}

	@Override
	public void run() {
		try {
			// Percent notes use their own unique key. Others use the notebook's id with start and
			// end, e.g. "1024#5#9", as BookNoteBuilder builds them.
			JSONObject note = new JSONObject().put("uniquecheck", idea.isPercent() ? idea.getUnique()
							: BookInfoParser.getHighlightUnique(noteBook.mUnique, idea.positionS, idea.positionE))
					.put("summary", idea.summary).put("remark", idea.remark).put("positionstart", idea.positionS)
					.put("positionend", idea.positionE).put("marktime", idea.style)
					.put("notesType", idea.getNoteType()).put("chapterId", idea.getChapterId());
			JSONObject book = new JSONObject().put("bookid", noteBook.mUnique).put("bookname", noteBook.mBookName)
					.put("batch", batchFlag).put("marks", new JSONArray()).put("scales", new JSONArray()).put("notes", new JSONArray());
			// The note goes to scales when it is a percent note, else to notes, where
			// BookNoteBuilder also files it.
			book.getJSONArray(idea.isPercent() ? "scales" : "notes").put(note);
			SyncResult result = new SyncResult();
			ArrayList<SyncResult.NoteItem> items = new ArrayList<SyncResult.NoteItem>();
			items.add(new SyncResult.NoteItem(book));
			result.setItems(items);
			post(result.getJSONObject(), new AnswerListener() {
				@Override
				public void onAnswer(JSONObject answer) {
					onSuccess(new ArrayList<Object>());
				}
			});
		} catch (Exception e) {
			// A JSON failure while building reports a network error, and nothing is posted.
			onError(ERROR_NET);
		}
	}
}
