package network;

import org.json.JSONObject;

/**
 * The outcome of a RequestBuilder request: the answer's body when its code is 0, else the code
 * and message (-1 when the request failed or the answer could not be read).
 */
public interface ResultListener {
    void onSuccess(JSONObject body);

    void onFail(int code, String message);
}
