package jsbridge;

import android.support.annotation.Nullable;

/**
 * JsBridgeCore passes the call context's methodName as namespace and the message's methodName as
 * methodName.
 */
public interface CallListener {

    /**
     * Call this method when jsb detect illegal call from h5
     *
     * Note: errorCode is 1 when permission is denied and 2 when the method is not registered.
     */
    void onErrorCode(@Nullable String namespace,  @Nullable String methodName, int errorCode);

    void onError(@Nullable String namespace,  @Nullable String data);
}
