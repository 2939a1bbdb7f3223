/*
 * Receives the outcome of an HTTP request: either its exception or its OkHttp response.
 */
package app.tnc2;

import okhttp3.Request;
import okhttp3.Response;

public interface ConfigCallback {
    void onFailure(Request httpRequest, Exception e);

    void onResponse(Request httpRequest, Response httpResponse);
}
