package jsbridge;

import android.support.annotation.NonNull;

import com.bytedance.sdk.component.a.w;

/**
 * Representation of raw js method.
 *
 * Raw method provides raw access to {@link CallMessage}
 *
 */
public abstract class RawMethod extends BaseMethod {

    /**
     * Captured once from getPermission() when the object is constructed; later changes to what
     * getPermission() returns are not reflected here.
     */
    public w permission = super.getPermission();

    /**
     * Override this method to implement method handler.
     *
     * @param message raw message from web
     * @param callback callback used to send results back
     * @throws Exception
     */
    public abstract void handle(@NonNull CallMessage message, @NonNull RawCallback callback)
        throws Exception;

}
