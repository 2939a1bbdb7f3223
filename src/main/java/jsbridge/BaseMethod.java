/*
 * Base for bridge methods: holds the name set at registration or call time and a default
 * permission that subclasses may override.
 */
package jsbridge;

import android.support.annotation.NonNull;

import com.bytedance.sdk.component.a.w;

/**
 * Base class for all methods.
 *
 */
public abstract class BaseMethod<P, R> {

    public String methodName;

    public String getMethodName() {
        return methodName;
    }

    @NonNull
    public w getPermission() {
        return w.PROTECTED;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

}
