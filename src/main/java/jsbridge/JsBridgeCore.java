/*
 * Dispatches parsed JavaScript calls to registered methods and tracks the asynchronous ones.
 * handleCall looks the method name up first among stateless and raw methods, then among stateful
 * factories, checks permission through checkPermission, and picks invokeStateless, invokeRaw or
 * invokeStateful. Parameters are decoded from JSON into each method's first generic type and
 * results encoded back with the shared JsonParser. Calls that hit a missing remote config are
 * queued in pendingCalls, and running stateful methods stay in activeStatefulMethods until they
 * resolve, reject or destroy releases them.
 */
package jsbridge;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.sdk.component.a.w;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class JsBridgeCore implements NamespaceManager.NamespaceListener {

    public final BridgeHost host;

    public final JsonParser jsonParser;

    public final CallDispatcher dispatcher;

    /**
     * Holds both StatelessMethod and RawMethod instances keyed by the registration name; a later
     * registration under the same name replaces the earlier one.
     */
    public final Map<String, BaseMethod> statelessMethods = new HashMap<>();

    /**
     * Factories rather than instances, because each stateful call gets a fresh method object.
     */
    public final Map<String, StatefulMethod.StatefulFactory> statefulMethods = new HashMap<>();

    /**
     * Calls that met Namespace.ConfigNotFoundException during handleCall.
     */
    public final List<CallMessage> pendingCalls = new ArrayList<>();

    public final Set<StatefulMethod> activeStatefulMethods = new HashSet<>();

    public final CallListener listener;

    public final boolean strictPermission;

    public final boolean privateOnly;

    public JsBridgeCore(@NonNull JsBridgeBuilder builder, @NonNull BridgeHost host,
                 @Nullable Namespace namespace) {
        this.host = host;
        this.jsonParser = builder.jsonParser;

        this.dispatcher = new CallDispatcher(
            namespace,
            builder.allowedNamespaces,
            builder.allowedOrigins
        );
        // Registers this core with the dispatcher; destroy() undoes it with detach.
        this.dispatcher.attach(this);

        this.dispatcher.setPermissionChecker(builder.permissionChecker);

        this.listener = builder.listener;
        this.strictPermission = builder.strictPermission;
        this.privateOnly = builder.privateOnly;
    }

    public void registerStateless(String methodName, @NonNull StatelessMethod<?, ?> method) {
        // The name is stored on the shared instance, so registering one instance under two names
        // leaves it carrying the second.
        method.setMethodName(methodName);
        statelessMethods.put(methodName, method);

        JsBridgeLog.logDebug("JsBridge stateless method registered: " + methodName);
    }

    public void registerStateful(String methodName, @NonNull StatefulMethod.StatefulFactory method) {
        statefulMethods.put(methodName, method);

        JsBridgeLog.logDebug("JsBridge stateful method registered: " + methodName);
    }

    @MainThread
    @Nullable
    public JsBridgeResult handleCall(@NonNull CallMessage call,
                              @NonNull CallContext context)
        throws Exception {
        // A stateless hit that is neither StatelessMethod nor RawMethod falls through to the
        // stateful lookup below.
        BaseMethod baseMethod = statelessMethods.get(call.methodName);
        try {
            if (baseMethod != null) {
                final w permission = checkPermission(context.methodName, baseMethod);
                context.permission = permission;
                // A null permission means denied; the listener gets code 1 and the caller gets
                // BridgeException(-1), which the catch below does not intercept.
                if (permission == null) {
                    if (listener != null) {
                        // 1: permission denied
                        listener.onErrorCode(context.methodName, call.methodName, 1);
                    }
                    JsBridgeLog.logDebug("Permission denied, call: " + call);
                    throw new BridgeException(-1);
                }

                if (baseMethod instanceof StatelessMethod) {
                    JsBridgeLog.logDebug("Processing stateless call: " + call);
                    return invokeStateless(call, (StatelessMethod) baseMethod, context);
                } else if (baseMethod instanceof RawMethod) {
                    JsBridgeLog.logDebug("Processing raw call: " + call);
                    return invokeRaw(call, (RawMethod) baseMethod, permission);
                }
            }

            final StatefulMethod.StatefulFactory statefulFactory =
                statefulMethods.get(call.methodName);
            if (statefulFactory != null) {
                // A new instance per call, named after the call before its permission is checked.
                final StatefulMethod method = statefulFactory.create();

                method.setMethodName(call.methodName);

                w permission = checkPermission(context.methodName, method);
                context.permission = permission;
                if (permission == null) {
                    JsBridgeLog.logDebug("Permission denied, call: " + call);
                    // Marks the unused instance finished; unlike the stateless branch, the
                    // listener is not told.
                    method.finish();
                    throw new BridgeException(-1);
                }

                JsBridgeLog.logDebug("Processing stateful call: " + call);
                return invokeStateful(call, method, context);
            }
        } catch (Namespace.ConfigNotFoundException e) {
            // The call is kept for later and the page gets a non-success empty result instead of
            // an exception.
            JsBridgeLog.logError("No remote permission config fetched, call pending: " + call, e);
            pendingCalls.add(call);
            return new JsBridgeResult(false, ResultFactory.empty());
        }

        // Reached when neither map has the name, and also when the stateless entry is of another
        // BaseMethod type with no stateful factory of that name.
        if (listener != null) {
            // 2: method not registered
            listener.onErrorCode(context.methodName, call.methodName, 2);
        }
        JsBridgeLog.logInfo("Received call: " + call + ", but not registered.");
        return null;
    }

    /**
     * Starts a stateful call asynchronously; its result is dispatched to the host
     * when the method resolves or rejects.
     */
    @MainThread
    @NonNull
    private JsBridgeResult invokeStateful(@NonNull final CallMessage call,
                                          @NonNull final StatefulMethod method,
                                          @NonNull final CallContext context) throws Exception {
        // Added before start so destroy() can release it even if it never reports back; each
        // callback removes it after dispatching.
        activeStatefulMethods.add(method);

        method.start(parseParams(call.params, method), context, new StatefulMethod.StatefulCallback() {
            @Override
            public void onSuccess(@Nullable Object obj) {
                // With no host the method stays in activeStatefulMethods until destroy().
                if (host == null) {
                    return;
                }

                host.dispatchResult(ResultFactory.success(jsonParser.toJson(obj)), call);
                activeStatefulMethods.remove(method);
            }

            @Override
            public void onError(@Nullable Throwable ex) {
                if (host == null) {
                    return;
                }

                host.dispatchResult(ResultFactory.error(ex), call);
                activeStatefulMethods.remove(method);
            }
        });

        // success false signals that the real result arrives later through host.dispatchResult.
        return new JsBridgeResult(false, ResultFactory.empty());
    }

    public void destroy() {
        // release() runs onRelease then finish on each method still running; finish does not touch
        // this set, so the loop does not modify the set it iterates.
        for (StatefulMethod method : activeStatefulMethods) {
            method.release();
        }

        activeStatefulMethods.clear();

        statelessMethods.clear();
        statefulMethods.clear();

        dispatcher.detach(this);
    }

    @MainThread
    @NonNull
    private JsBridgeResult invokeRaw(final CallMessage call, RawMethod rawMethod,
                                     w permission) throws Exception {
        // The RawCallback gets the call name and granted permission; the method answers through it
        // instead of a return value.
        rawMethod.handle(
            call,
            new RawCallback(
                call.methodName,
                permission,
                new RawCallback.RawCallbackListener() {

                }
            )
        );
        return new JsBridgeResult(false, ResultFactory.empty());
    }

    /**
     * Invokes a stateless call, whose result is immediately returned.
     */
    @MainThread
    @NonNull
    private JsBridgeResult invokeStateless(@NonNull CallMessage call,
                                           @NonNull StatelessMethod method,
                                           @NonNull CallContext context) throws Exception {
        // Runs synchronously; a null return is encoded as "{}" by JsonParser.toJson, and the
        // result is marked success true.
        Object obj = method.invoke(parseParams(call.params, method), context);
        return new JsBridgeResult(true, ResultFactory.success(jsonParser.toJson(obj)));
    }

    private w checkPermission(String currentNamespace,
                                                   BaseMethod method) {
        // privateOnly bypasses the dispatcher entirely, so strictPermission and namespace rules
        // are not consulted.
        if (privateOnly) {
            return w.PRIVATE;
        }
        return dispatcher.getPermission(strictPermission, currentNamespace, method);
    }

    /**
     * Parse params to method parameter types.
     * <p>
     * If use {@link JSONObject} as params, an additional copy conversion will not be performed.
     */
    private Object parseParams(String params, BaseMethod method) throws JSONException {
        // Example: for class Foo extends StatelessMethod<JSONObject, Bar>, the types are
        // [JSONObject, Bar], and index 0 makes fromJson build a JSONObject directly.
        Type[] genericTypes = getGenericTypes(method);
        Type type = genericTypes[0];
        return jsonParser.fromJson(params, type);
    }

    @NonNull
    public static Type[] getGenericTypes(Object o) {
        // Only the direct superclass is read; if it is not a parameterized type, the cast below
        // throws ClassCastException.
        Type superclass = o.getClass().getGenericSuperclass();
        if (superclass == null) {
            throw new IllegalStateException("Method is not parameterized?!");
        }
        return ((ParameterizedType) superclass).getActualTypeArguments();
    }

    public static final class JsBridgeResult {

        /**
         * Either the encoded result JSON or ResultFactory.empty() for deferred results.
         */
        public String data;

        public boolean success;

        public JsBridgeResult(boolean success, @NonNull String data) {
            this.success = success;
            this.data = data;
        }
    }

}
