/*
 * Plain holder for a status code and text body; FutureRequest.deliverResponse stores one for
 * awaitResponse to return.
 */
package app.http;

public class HttpResponse {
    public short statusCode;
    public String body;

    public HttpResponse(short statusCode, String body) {

        this.statusCode = statusCode;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public short getStatusCode() {
        return statusCode;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }
}
