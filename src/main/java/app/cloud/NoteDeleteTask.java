/*
 * Deletes one notepad on the cloud. delete answers code 0 at once when the id is empty; otherwise
 * it posts notepadId as a form body and passes HTTP events 0 and 5 to Callback2 with the id and
 * name. cancel stops the channel.
 */
package app.cloud;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import http.HttpEvent;
import http.HttpEventListener;

public class NoteDeleteTask {

	public HttpChannel channel;
	public Callback2 callback;
	public String notepadId;
	public String notepadName;

	public NoteDeleteTask(String notepadId, String notepadName) {
		this.notepadId = notepadId;
		this.notepadName = notepadName;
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

	public void delete(Callback2 callback) {
		this.callback = callback;
		// TextUtils.isEmpty covers both null and "", and in either case no request is made.
		if (TextUtils.isEmpty(notepadId)) {
			if (this.callback != null)
				this.callback.onResult(0, notepadId, notepadName);
			return;
		}
		channel = new HttpChannel();
		HttpEventListener listener = new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpEvent source, int event, Object arg) {
				switch (event) {
				case 0:
					if (NoteDeleteTask.this.callback != null) {
						NoteDeleteTask.this.callback.onResult(0, notepadId, notepadName);
					}
					break;
				case 5:
					if (NoteDeleteTask.this.callback != null) {
						NoteDeleteTask.this.callback.onResult(5, notepadId, notepadName);
					}
					break;
				}
			}
		};
		channel.setOnHttpEventListener(listener);

		StringBuilder params = new StringBuilder();
		params.append("notepadId=").append(notepadId);
		// A failed post is only logged, and the callback then never fires.
		try {
			channel.post(URL.appendURLParam(URL.URL_CLOUD_NOTEBOOK_DEL), params.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			LOG.e(e);
		}
	}
}
