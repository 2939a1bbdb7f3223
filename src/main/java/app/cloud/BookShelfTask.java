package app.cloud;

import model.BookListCallback;

/**
 * The cloud shelf's books for restoring the shelf (NoteCloudManager.fetchBookList).
 */
public class BookShelfTask extends BookListTask {

	public BookShelfTask(BookListCallback listener, int pageIndex, String userName, String sessionKey, String url) {
		super(listener, pageIndex, userName, sessionKey, url);
	}
}
