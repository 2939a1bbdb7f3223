package app.cloud;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;

import http.HttpEvent;
import http.HttpEventListener;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import app.notes.info.NoteListCallback;

/**
 * One request to the cloud note and book services for the signed-in user: its url carries the
 * user's session key. start runs it on a thread of its own, request on the caller's; a task
 * without a user name or session key (nobody signed in) sends nothing and reports an error.
 */
public abstract class BaseCloudTask implements Runnable {
	public static final int ERROR_NOT_LOGIN = -1;
	public static final int ERROR_NET = 0;

	public ArrayList<Long> idList;
	public String userName;
	public String sessionKey;
	public String url;
	/** The cloud's bodies are encoded bytes, so its GETs give them as bytes (event 6). */
	public HttpChannel cloudClient = new HttpChannel() {
		@Override
		public void requestGet(String url) {
			getBytes(url);
		}
	};
	public NoteListCallback callback;
	public volatile boolean canceled;

	public BaseCloudTask(ArrayList<Long> idList, String userName, String sessionKey, String url) {
		this.idList = idList;
		this.userName = userName;
		this.sessionKey = sessionKey;
		this.url = url == null ? null : url + (url.contains("?") ? "&" : "?") + "sk=" + sessionKey;
	}

	public void setCallback(NoteListCallback callback) {
		this.callback = callback;
	}

	/** Runs the task on a new thread. */
	public void start() {
		if (checkLogin()) {
			new Thread(this, "CloudTask").start();
		}
	}

	/** Runs the task on the caller's thread (its answer still comes on the channel's). */
	public void request() {
		if (checkLogin()) {
			run();
		}
	}

	private boolean checkLogin() {
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(sessionKey)) {
			LOG.I("Cloud", "not logged in: " + getClass().getSimpleName());
			onError(ERROR_NOT_LOGIN);
			return false;
		}
		return true;
	}

	/** The task goes on: it was not cancelled. */
	public boolean isSuccess() {
		return !canceled;
	}

	public void cancel() {
		canceled = true;
		cloudClient.cancel();
	}

	/**
	 * The decoded answer's JSON when its status is "0"; else null, the error already reported.
	 */
	public JSONObject answer(byte[] body) {
		try {
			JSONObject json = new JSONObject(new String(CryptoUtil.decode(body), "UTF-8"));
			if ("0".equals(json.optString("status"))) {
				return json;
			}
		} catch (Exception e) {
			LOG.e(e);
		}
		onError(ERROR_NET);
		return null;
	}

	/** Posts the JSON encoded to the task's url; answer gets the decoded answer (status "0"). */
	public void post(JSONObject json, final AnswerListener answer) {
		try {
			cloudClient.postWithCallback(url, CryptoUtil.encode(json.toString().getBytes("UTF-8")), new HttpChannel.ResponseCallback() {
				@Override
				public void onResponse(ResponseBody body) {
					try {
						JSONObject result = answer(body.bytes());
						if (result != null) {
							answer.onAnswer(result);
						}
					} catch (Exception e) {
						LOG.e(e);
						onError(ERROR_NET);
					}
				}

				@Override
				public void onFail() {
					onError(ERROR_NET);
				}
			});
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/** GETs the task's url with the extra parameters; answer gets the decoded answer (status "0"). */
	public void get(String params, final AnswerListener answer) {
		cloudClient.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(HttpEvent event, int type, Object data) {
				if (type == HttpChannel.EVENT_ERROR) {
					onError(ERROR_NET);
				} else if (type == HttpChannel.EVENT_BYTES) {
					JSONObject result = answer((byte[]) data);
					if (result != null) {
						try {
							answer.onAnswer(result);
						} catch (Exception e) {
							LOG.e(e);
							onError(ERROR_NET);
						}
					}
				}
			}
		});
		cloudClient.requestGet(url + params);
	}

	public interface AnswerListener {
		void onAnswer(JSONObject answer) throws Exception;
	}

	public void onError(int code) {
		if (callback != null && !canceled) {
			callback.onError(code);
		}
	}

	public void onSuccess(ArrayList list) {
		if (callback != null && !canceled) {
			callback.onSuccess(list);
		}
	}
}
