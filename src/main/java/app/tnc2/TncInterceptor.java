/*
 * Interceptor that notifies the optional TncSettings monitor, rewrites each request URL through
 * TncSettings.mapUrl, and reports every attempt's error and completion back to TncSettings.
 */
package app.tnc2;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

public class TncInterceptor implements Interceptor {
    public TncInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (TncSettings.getInstance().getTncMonitor() != null) {
            TncSettings.getInstance().getTncMonitor().onRequest();
        }

        String url = request.url().toString();
        // A new Request is built only when the mapped URL differs; otherwise the original object
        // is sent unchanged.
        String realUrl = TncSettings.getInstance().mapUrl(url);
        if (!url.equals(realUrl)) {
            request = request.newBuilder().url(realUrl).build();
        }

        Response response = null;

        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            TncSettings.getInstance().onRequestError(request, e);
        }

        TncSettings.getInstance().onRequestDone(request, response);
        // If the first attempt threw, onRequestDone has already been called with a null response;
        // the request is then sent once more, and any exception from this second attempt
        // propagates to the caller.
        if (response == null) {
            response = chain.proceed(request);
        }

        return response;
    }
}
