package app.tnc2;

import java.io.IOException;

import pageConfig.HttpRequest;
import pageConfig.HttpResponse;
import pageConfig.Interceptor;

public class TncInterceptor implements Interceptor {
    public TncInterceptor() {
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        HttpRequest request = chain.request();
        if (CartoonFloatMessages.getInstance().getTncMonitor() != null) {
            CartoonFloatMessages.getInstance().getTncMonitor().onRequest();
        }

        String url = request.url().toString();
        String realUrl = CartoonFloatMessages.getInstance().mapUrl(url);
        // A new request is built only when mapUrl returns a different URL.
        if (!url.equals(realUrl)) {
            request = request.newBuilder().url(realUrl).build();
        }

        HttpResponse response = null;

        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            CartoonFloatMessages.getInstance().onRequestError(request, e);
        }

        CartoonFloatMessages.getInstance().onRequestDone(request, response);
        if (response == null) {
            response = chain.proceed(request);
        }

        return response;
    }
}
