/*
 * Fetches one page of the cloud book list and reports sorted BookInfo objects to a
 * BookListCallback. run() puts a listener on the inherited cloudClient and sends a GET to the
 * inherited url. Event type 6 passes the raw bytes through dispatchBookList to parseBookList, and
 * event type 0 reports an empty error message. Parsing decodes the bytes with CryptoUtil, reads
 * the totals and the book array from the "res" object, and passes pageIndex through so the caller
 * can place the page.
 */
package app.cloud;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;

import model.BookInfo;
import model.BookListCallback;

import http.HttpEvent;
import http.HttpEventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cloud.CryptoUtil;

/**
 * 书籍列表请求封装类
 */
public class BookListTask extends BaseCloudTask {

	public BookListCallback listener;
	public int pageIndex;
	/**
	 * This is set from each parsed response and keeps the last value it received.
	 */
	public int totalPages;

	public BookListTask(BookListCallback listener, int pageIndex, String first, String second, String extra) {
		super(null, first, second, extra);
		this.pageIndex = pageIndex;
		this.listener = listener;
	}

	public static void dispatchBookList(BookListTask request,byte[] bytes) {
		request.parseBookList(bytes);
	}

	public static BookListCallback getListener(BookListTask request) {
		return request.listener;
	}

	public void setListener(BookListCallback callback) {
		this.listener = callback;
	}

	private void parseBookList(byte[] bytes) {
		// When isSuccess() is false the method returns, and neither onLoaded nor onError is
		// called.
		if (!isSuccess()) {
			return;
		}
		int totalBooks = 0;
		ArrayList<BookInfo> books = new ArrayList<>();
		try {
			if (bytes != null && bytes.length > 0) {
				byte[] decoded = CryptoUtil.decode(bytes);
				String json = new String(decoded, "UTF-8");
				LOG.I("Cloud", json);
				JSONObject res = new JSONObject(json);
				JSONObject data = res.optJSONObject("res");
				// If "res" is missing, data is null and this call throws; the catch below turns
				// that into the onError path.
				totalPages = data.getInt("totalPages");
				totalBooks = data.getInt("total");
				JSONArray arr = data.getJSONArray("bookList");
				int size = arr == null ? 0 : arr.length();
				LOG.I("LOG", "size:" + size);
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						JSONObject bookJson = arr.getJSONObject(i);
						BookInfo bookInfo = BookInfoParser.parse(bookJson);
						// Entries that the parser returns null for are left out, so the list can
						// be shorter than the server's array.
						if (bookInfo != null) {
							books.add(bookInfo);
						}
					}
					// A single book needs no sorting, so the comparator runs only when there are
					// at least two books.
					if (books.size() > 1) {
						Collections.sort(books, BookInfoParser.getComparator());
					}
				}
				if (listener != null) {
					listener.onLoaded(pageIndex, books, totalPages, totalBooks);
				}
				// Returning here keeps a successful parse from also reaching the error callback
				// below.
				return;
			}
		} catch (Exception e) {
			LOG.e(e);
		}

		// This is reached when the bytes are null or empty or when any decoding or JSON step
		// throws.
		BookListCallback callback = listener;
		if (callback != null) {
			callback.onError("云端书籍列表获取失败");
		}
	}

	@Override
	public void run() {
		cloudClient.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpEvent event, int type, Object data) {
				switch (type) {
					case 0:
						if (listener != null) {
							listener.onError("");
						}
						break;
					case 6:
						// For type 6 the event payload is cast to the raw response bytes.
						dispatchBookList(BookListTask.this,(byte[]) data);
						break;
				}
			}
		});
		String params = url;
		cloudClient.requestGet(params);
	}

}
