package app.cloud;

import model.BookListCallback;

/**
 * The whole cloud shelf in one list (NoteCloudManager.fetchAllBooks).
 */
public class AllBooksTask extends BookListTask {

	public AllBooksTask(BookListCallback listener, int pageIndex, String userName, String sessionKey, String url) {
		super(listener, pageIndex, userName, sessionKey, url);
	}
}
