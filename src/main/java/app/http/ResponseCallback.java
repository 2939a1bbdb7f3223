/*
 * Receives a FutureRequest together with the response delivered for it.
 */
package app.http;

public interface ResponseCallback {
    void onResponse(FutureRequest request, HttpResponse response);
}
