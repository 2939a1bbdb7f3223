/*
 * Completion callback for a Request: onResponse carries a DownloadResponse, and onError carries
 * the thrown Exception.
 */
package ads.config;

import com.bytedance.sdk.component.adnet.core.Request;

import app.net.DownloadResponse;

public interface RequestCallback {
    void onResponse(Request request, DownloadResponse response);

    void onError(Request request, Exception error);
}
