/*
 * Sends a cloud delete request for a book id string and reports the outcome, with the caller's
 * tag, to a DeleteCallback. delete() stores the callback and skips the network when there are no
 * ids. Otherwise it builds a new HttpChannel whose listener passes event types 0 and 5 on as
 * result codes. cancel() stops and drops that channel.
 */
package app.cloud;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import http.HttpEvent;
import http.HttpEventListener;

public class BookDeleteTask {
	public DeleteCallback listener;

	public String bookIds;
	public HttpChannel channel;
	public String tag;

	public BookDeleteTask(String bookIds, String tag) {
		this.bookIds = bookIds;
		this.tag = tag;
	}

	public void cancel() {
		if (channel != null) {
			channel.cancel();
		}
		// The field is cleared even when it was already null, so a second cancel() has nothing
		// left to stop.
		channel = null;
	}

	public void delete(DeleteCallback callback) {
		this.listener = callback;
		LOG.I("tryDelete", "tryDelete mBookIds:" + bookIds);

		// A null or empty id string reports code 0 straight away without a request, which is the
		// same code that event type 0 produces.
		if (bookIds == null || bookIds.length() == 0) {
			if (listener != null) {
				listener.onResult(0, bookIds, tag);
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
							listener.onResult(0, bookIds, tag);
						}
						break;
					case 5:
						if (listener != null) {
							listener.onResult(5, bookIds, tag);
						}
						break;
				}
			}
		});
		try {
			String url = URL.URL_CLOUD_DELBOOK;
			StringBuilder data = new StringBuilder();
			// The body is form-style text "bookIds=" followed by the id string exactly as the
			// caller gave it.
			data.append("bookIds=" + bookIds);
			url = URL.appendURLParam(url);
			// An exception from encoding or posting is only logged, so the callback gets no result
			// from this failure.
			channel.requestPost(url, data.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			LOG.e(e);
		}

	}

	/**
	 * 书籍删除回调
	 */
	public interface DeleteCallback {
		/**
		 * 请求结果回调
		 * @param resultCode 结果码
		 * @param bookIds 书籍id
		 * @param tag 标签
		 */
		void onResult(int resultCode, String bookIds, String tag);
	}
}
