package jsbridge;

import com.bytedance.sdk.component.a.w;

/**
 * What a raw method answers through: the method's name and the permission it was called with.
 */
public class RawCallback {
    public final String methodName;
    public final w permission;
    public final RawCallbackListener listener;

    public interface RawCallbackListener {
    }

    public RawCallback(String methodName, w permission, RawCallbackListener listener) {
        this.methodName = methodName;
        this.permission = permission;
        this.listener = listener;
    }
}
