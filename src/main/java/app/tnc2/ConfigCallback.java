package app.tnc2;

import pageConfig.HttpRequest;
import pageConfig.HttpResponse;

/**
 * Delivers either the failure exception or the response of one request.
 */
public interface ConfigCallback {
    void onFailure(HttpRequest httpRequest, Exception e);

    void onResponse(HttpRequest httpRequest, HttpResponse httpResponse);
}
