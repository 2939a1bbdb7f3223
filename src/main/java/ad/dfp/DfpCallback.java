/*
 * Callback for a fingerprint request: success with id and token, otherwise an error code and
 * message.
 */
package ad.dfp;

public interface DfpCallback {
    void onSuccess(String dfp, String token);
    void onFailure(int errorCode, String message);
}
