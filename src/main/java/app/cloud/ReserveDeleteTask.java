/*
 * Sends a cloud request to delete a reserved book, given by id and ISBN, and reports the outcome
 * with the caller's tag to a ReserveCallback. delete() stores the callback and reports code 0
 * without a request when the id is empty. Otherwise it posts through a new HttpChannel whose
 * listener passes event types 0 and 5 on as result codes. cancel() stops and drops the current
 * channel.
 */
package app.cloud;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import http.HttpEvent;
import http.HttpEventListener;

public class ReserveDeleteTask {
	public ReserveCallback listener;

	public String bookId;
	public HttpChannel channel;
	public String tag;
    public String isbn;

	public ReserveDeleteTask(String bookId, String isbn, String tag) {
		this.bookId = bookId;
	    this.isbn = isbn;
		this.tag = tag;
	}

	public void cancel() {
		if (channel != null) {
			channel.cancel();
		}
		// The field is cleared even when it was already null, so a later cancel() has nothing to
		// stop.
		channel = null;
	}

	public void delete(ReserveCallback callback) {
		this.listener = callback;
		LOG.I("tryDelete", "tryDelete mBookIds:" + bookId);

		// Only the book id is checked; an empty or null isbn does not prevent the request.
		if (bookId == null || bookId.length() == 0) {
			if (listener != null) {
				listener.onResult(0, bookId, tag);
			}
			return;
		}

		channel = new HttpChannel();
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpEvent sender, int type, Object data) {
				switch (type) {
					case 0:
						if (listener != null) {
							listener.onResult(0, bookId, tag);
						}
						break;
					case 5:
						if (listener != null) {
							listener.onResult(5, bookId, tag);
						}
						break;
				}
			}
		});
		try {
			String url = URL.URL_CLOUD_DELRESERVE;
			StringBuffer data = new StringBuffer();
			data.append("bookId=" + bookId);
			// A null isbn becomes the text "null" through string concatenation.
			data.append("&isbn=" + isbn);
			url = URL.appendURLParam(url);
			// Encoding or posting exceptions are only logged, and the callback is not told about
			// them.
			channel.requestPost(url, data.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			LOG.e(e);
		}

	}

	/**
	 * 书籍删除回调
	 */
	public interface ReserveCallback {
		/**
		 * 请求结果回调
		 * @param resultCode 结果码
		 * @param bookIds 书籍id
		 * @param tag 标签
		 */
		void onResult(int resultCode, String bookIds, String tag);
	}
}
