/*
 * Per-call state passed to methods; JsBridgeCore.handleCall fills permission after its check, so
 * it is null before that.
 */
package jsbridge;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bytedance.sdk.component.a.w;

/**
 * Call context for stateful/stateless call.
 *
 */
public class CallContext {

    public Context context;

    public String methodName;

    public JsBridgeCore bridge;

    public w permission;

    @NonNull
    public Context getContext() {
        return context;
    }

}
