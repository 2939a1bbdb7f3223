/*
 * Builds the upload entry for one book's notes. It lists the book's bookmarks and highlights from
 * the local database, keeps those whose row ids appear in the given lists, and files each one into
 * marks, notes or scales. The entry always carries bookid, account, timestamp and the three
 * arrays, even when nothing matches.
 */
package app.cloud;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import model.SyncResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a book's chosen bookmarks and highlights (by row id) as the cloud keeps them, under the
 * keys that BookNoteParser reads back.
 */
public class BookNoteBuilder {
	public String account;

	public BookNoteBuilder(String account) {
		this.account = account;
	}

	public SyncResult.NoteItem build(ArrayList<Long> noteIds, ArrayList<Long> markIds, ArrayList<Long> scaleIds, long timestamp, String bookId) {
		JSONObject item = new JSONObject();
		try {
			BookItem book = DBAdapter.getInstance().queryBookID((int) timestamp);
			JSONArray marks = new JSONArray();
			JSONArray notes = new JSONArray();
			JSONArray scales = new JSONArray();
			item.put("bookid", bookId).put("account", account).put("timestamp", timestamp)
					.put("marks", marks).put("notes", notes).put("scales", scales);
			// With no local book, the entry goes out with its three arrays empty and no name or
			// type.
			if (book == null) {
				return new SyncResult.NoteItem(item);
			}
			item.put("bookname", book.mName).put("booktype", book.mType);
			for (BookMark mark : DBAdapter.getInstance().queryBookMarksA(book.mID)) {
				// A null id list chooses nothing. A bookmark's key is the book id and its
				// position, as in "1024#5".
				if (markIds != null && markIds.contains(mark.mID)) {
					marks.put(new JSONObject().put("uniquecheck", BookInfoParser.getMarkUnique(bookId, mark.mPositon))
							.put("marksummary", mark.mSummary).put("markpostion", mark.mPositon)
							.put("markpercent", String.valueOf(mark.mPercent)).put("markstyle", mark.mStyle)
							.put("marktime", mark.mDate));
				}
			}
			for (BookHighLight h : DBAdapter.getInstance().queryHighLightsList(book.mID)) {
				boolean scale = h.isPercent();
				// Percent highlights are chosen by scaleIds and land in scales; all others are
				// chosen by noteIds and land in notes.
				ArrayList<Long> ids = scale ? scaleIds : noteIds;
				if (ids != null && ids.contains(h.id)) {
					JSONObject note = new JSONObject()
							.put("uniquecheck", scale ? h.getUnique() : BookInfoParser.getHighlightUnique(bookId, h.positionS, h.positionE))
							.put("style", 0).put("color", h.color).put("summary", h.summary).put("remark", h.remark)
							.put("positionstart", h.positionS).put("positionend", h.positionE)
							.put("positionstartl", h.positionSL).put("positionendl", h.positionEL).put("marktime", h.style);
					// Only highlights tied to an idea carry its note type, chapter and paragraph
					// fields.
					if (h.mIdea != null) {
						note.put("notesType", h.mIdea.noteType).put("chapterId", h.mIdea.chapterId)
								.put("paragraphId", h.mIdea.paragraphId).put("paragraphOffset", h.mIdea.paragraphOffset);
					}
					(scale ? scales : notes).put(note);
				}
			}
		} catch (Exception e) {
			// On a failure the entry is still returned, holding whatever was put into it before
			// the failure.
			LOG.e(e);
		}
		return new SyncResult.NoteItem(item);
	}
}
