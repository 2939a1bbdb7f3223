/*
 * Restores a book's cloud bookmarks and highlights into the local database once the notebook is
 * fetched. onLoaded runs before the callback hears, and it inserts only the entries the local book
 * lacks.
 */
package app.cloud;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

import app.notes.info.NoteBookInfo;

/**
 * Restores a book's bookmarks and notes from the cloud into the local database, adding those the
 * book does not hold yet (a new install holds none).
 */
public class DownloadUtils extends ChapDownloadRequest {
	public LayoutCore core;
	public long bookId;

	public DownloadUtils(LayoutCore core, long bookId, String url, String userName, String sessionKey) {
		super(String.valueOf(bookId), url, userName, sessionKey);
		this.core = core;
		this.bookId = bookId;
	}

	@Override
	public void onLoaded(NoteBookInfo info) {
		BookItem book = DBAdapter.getInstance().queryBookID((int) bookId);
		// With no local row for the id, nothing is restored, yet the callback still gets the
		// notebook.
		if (book == null) {
			return;
		}
		if (info.bookMarks != null) {
			for (BookMark mark : info.bookMarks) {
				// Bookmarks are matched by position alone, and each takes the local book's row id
				// before insert.
				if (!DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(book.mID, mark.mPositon)) {
					mark.mBookID = book.mID;
					DBAdapter.getInstance().insertBookMark(mark);
				}
			}
		}
		if (info.highLights != null) {
			// Local highlights are keyed as start#end, e.g. "5#9", and a cloud highlight with the
			// same pair is skipped.
			ArrayList<String> local = new ArrayList<String>();
			for (BookHighLight h : DBAdapter.getInstance().queryHighLightsList(book.mID)) {
				local.add(h.positionS + "#" + h.positionE);
			}
			for (BookHighLight h : info.highLights) {
				if (!local.contains(h.positionS + "#" + h.positionE)) {
					h.bookId = book.mID;
					DBAdapter.getInstance().insertHighLight(h);
				}
			}
		}
	}
}
