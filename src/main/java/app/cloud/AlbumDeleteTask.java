/*
 * Sends one delete request for the given book ids and types and reports back through Callback2.
 * execute either answers at once with code 0 when there are no ids, or posts a form body to a
 * signed URL from buildUrl and forwards HTTP events 0 and 5 to the callback. cancel stops the
 * current channel, and the callback is read from the field each time an event arrives.
 */
package app.cloud;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import params.ShareParams;

import http.HttpEvent;
import http.HttpEventListener;

public class AlbumDeleteTask {

	public HttpChannel channel;
	public Callback2 callback;
	public String bookIds;
	public String albumName;
	public String types;

	public AlbumDeleteTask(String notes, String bookId, String types) {
		this.bookIds = notes;
		this.albumName = bookId;
		this.types = types;
	}

	public interface Callback2 {
		public void onResult(int what, String notes, String bookId);
	}

	public void cancel() {
		if (channel != null) {
			channel.cancel();
		}
		channel = null;
	}

	public void execute(Callback2 callback) {
		this.callback = callback;
		// Null or empty ids skip the network entirely and report code 0 synchronously, before
		// execute returns.
		if (bookIds == null || bookIds.length() == 0) {
			if (this.callback != null)
				this.callback.onResult(0, bookIds, albumName);
			return;
		}
		channel = new HttpChannel();
		HttpEventListener listener = new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpEvent source, int event, Object arg) {
				// Only events 0 and 5 reach the callback, passed through unchanged as the what
				// code; every other event is dropped.
				switch (event) {
					case 0:
						if (AlbumDeleteTask.this.callback != null) {
							AlbumDeleteTask.this.callback.onResult(0, bookIds, albumName);
						}
						break;
					case 5:
						if (AlbumDeleteTask.this.callback != null) {
							AlbumDeleteTask.this.callback.onResult(5, bookIds, albumName);
						}
						break;
				}
			}
		};
		channel.setOnHttpEventListener(listener);

		StringBuilder params = new StringBuilder();
		params.append("bookIds=").append(bookIds).append("&types=").append(types);

		// If building the URL or posting throws, the exception is only logged and the callback is
		// never called.
		try {
			String url = URL.appendURLParam(buildUrl());
			channel.post(url, params.toString().getBytes(Charset.forName("UTF-8")));
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public String buildUrl() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("usr", Account.getInstance().getUserName());
		// The millisecond timestamp is put in the map before addSignature runs, so the signing
		// step sees both usr and timestamp, and each call yields a different URL.
		params.put("timestamp", System.currentTimeMillis() + "");
		ShareParams.addSignature(params);
		return URL.URL_CLOUD_DEL_ALBUM + Util.getUrledParamStr(params, "usr");
	}
}
