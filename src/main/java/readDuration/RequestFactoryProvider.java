package readDuration;

import image.loader.RequestFactory;
import requests.PendingRequest;
import requests.RequestTask;

/**
 * The image loader's default RequestFactory: the load needs no extra work, so a plain task.
 */
public class RequestFactoryProvider {
    public static RequestFactory create() {
        return new RequestFactory<Object>() {
            @Override
            public RequestTask<Object> create(PendingRequest request) {
                return new RequestTask<Object>() {
                };
            }
        };
    }
}
