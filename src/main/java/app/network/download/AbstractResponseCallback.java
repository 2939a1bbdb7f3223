/*
 * Base StreamConnection with an empty tag and description, and no-op progress, error and JSON
 * callbacks for subclasses to override selectively.
 */
package app.network.download;

import org.json.JSONObject;

public abstract class AbstractResponseCallback implements StreamConnection {
	public String getTag() {
		return "";
	}

	public String getDescription() {
		return "";
	}

	public void onProgress(long readCount) {

	}

	public void onError(Throwable e) {

	}

	public void onResponseJson(JSONObject json, boolean doubleEncrypt) {

	}
}
