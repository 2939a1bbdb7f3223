package jsbridge;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Representation of stateless js method.
 *
 * The method is stateless, meaning significant time of
 * the method invocation involves no need for asynchronization.
 * The method invocation is immediate.
 *
 */
public abstract class StatelessMethod<P, R> extends BaseMethod<P, R> {

    /**
     * Subclasses must extend this class directly with concrete type arguments, because
     * JsBridgeCore reads P reflectively from the generic superclass to parse params.
     */
    public StatelessMethod() {

    }

    /**
     * Override this method to implement method handler.
     *
     * @param params params converted from json
     * @param context call context
     * @throws Exception
     */
    @Nullable
    public abstract R invoke(@NonNull P params, @NonNull CallContext context) throws Exception;

}
