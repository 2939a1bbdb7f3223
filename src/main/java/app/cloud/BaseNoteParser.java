/*
 * Fills one NoteBookInfo from a cloud notebook's JSON. parse copies the book's own fields, then
 * hands the bookmark and highlight arrays to a subclass's parseMarks and parseHighLights, which
 * write into the same target.
 */
package app.cloud;

import app.notes.info.NoteBookInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a cloud notebook (a book's info, bookmarks and notes) into target.
 */
public abstract class BaseNoteParser {
	public NoteBookInfo target = new NoteBookInfo();

	public abstract void parseMarks(JSONArray objs);

	public abstract void parseHighLights(JSONArray objs);

	public NoteBookInfo parse(JSONObject book) {
		target.bookPath = book.optString("bookid", "");
		target.bookName = book.optString("bookname", "");
		target.bookType = book.optInt("booktype", 0);
		target.lastUpdateTime = book.optLong("lastupdatetime", 0);
		target.readPercent = book.optString("readpercent", "");
		target.readPosition = book.optString("readposition", "");
		// optJSONArray yields null when the key is absent, so both parsers must accept null;
		// highlights come from the "notes" key.
		parseMarks(book.optJSONArray("marks"));
		parseHighLights(book.optJSONArray("notes"));
		return target;
	}
}
