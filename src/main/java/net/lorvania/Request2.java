package net.lorvania;

import okhttp3.OkHttpClient;

/**
 * A download: a GET whose answer the caller takes from the response.
 */
public class Request2 extends GetExecutor {
    public Request2(OkHttpClient client) {
        super(client);
    }
}
