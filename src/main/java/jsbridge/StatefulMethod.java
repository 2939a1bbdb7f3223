package jsbridge;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Representation of stateful js method.
 *
 * The method is stateful, meaning significant time of
 * the method invocation requires asynchronization.
 *
 */
public abstract class StatefulMethod<P, R> extends BaseMethod<P, R> {

    public StatefulCallback callback;

    public CallContext context;

    /**
     * Starts true; each instance completes at most once, since the factory creates a new one per
     * call.
     */
    public boolean active = true;

    /**
     * Returns false once finished; with logging enabled it throws instead, so a double completion
     * surfaces during debugging.
     */
    private boolean checkActive() {
        if (!active) {
            JsBridgeLog.throwIfEnabled(
                new IllegalStateException(
                    "Jsb async call already finished: " + getMethodName() +
                        ", hashcode: " + this.hashCode()
                )
            );
            return false;
        }

        return true;
    }

    /**
     * Call when stateful method should be canceled.
     */
    public final void cancel() {
        // Cancellation is a rejection with a null error, so the callback's onError receives null.
        reject((Throwable) null);
    }

    /**
     * Mark method call as finished, so afterwards if {@link #resolve(Object)},
     * {@link #reject(Throwable)}, {@link #cancel()} are called again,
     * error log or exception is triggered.
     */
    @CallSuper
    public void finish() {
        // Context is null after finish, so code that runs after completion must not rely on it.
        this.active = false;
        this.context = null;
    }

    /**
     * Releases the method: calls {@link #onRelease()} and then {@link #finish()}.
     */
    public void release() {
        // onRelease runs before finish, so context is still set while releasing.
        onRelease();
        finish();
    }

    /**
     * Override this method to implement release logic.
     */
    public abstract void onRelease();

    /**
     * Call when stateful method successfully.
     */
    public final void resolve(@Nullable R result) {
        // Only the first of resolve, reject or cancel reaches the callback; later calls are
        // ignored or throw through checkActive.
        if (checkActive()) {
            callback.onSuccess(result);
            finish();
        }
    }

    /**
     * Call when stateful method call failed.
     */
    public final void reject(Throwable ex) {
        if (checkActive()) {
            callback.onError(ex);
            finish();
        }
    }

    /**
     * Override this method to start stateful method.
     *
     * @param params params to the method invocation
     * @param context call context
     * @throws Exception
     */
    public abstract void execute(@NonNull P params, @NonNull CallContext context)
        throws Exception;

    /**
     * Called to start the method.
     *
     * @param params params to the method invocation
     * @param context call context
     * @param callback callback for returning the result
     * @throws Exception
     */
    public void start(@NonNull P params, @NonNull CallContext context, @NonNull StatefulCallback callback)
        throws Exception {
        // Context and callback must be set before execute, because execute may resolve or reject
        // synchronously and both of those use the callback.
        this.context = context;
        this.callback = callback;
        execute(params, context);
    }

    /**
     * Factory for creating stateful method.
     */
    public interface StatefulFactory {

        /**
         * Override this method to create a stateful method instances.
         */
        StatefulMethod create();
    }

    /**
     * Callback for returning the result.
     */
    public interface StatefulCallback {

        /**
         * Called when method call succeeds.
         *
         * @param obj result of the method call
         */
        void onSuccess(@Nullable Object obj);

        /**
         * Called when method call fails.
         *
         * @param ex exception occurs when method call fails
         */
        void onError(@Nullable Throwable ex);
    }
}
