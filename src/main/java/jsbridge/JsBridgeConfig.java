package jsbridge;

import android.support.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Configuration settings for JsBridge.
 *
 */
public interface JsBridgeConfig {

    interface MethodRegistry {

        /**
         * Register a new method.
         *
         * @param name   name used to locate the method
         * @param method one of {@link RegisteredMethod}
         */
        void register(@NonNull String name, @NonNull RegisteredMethod method);

        /**
         * Register an alias of a method.
         *
         * @param name  name used to locate the method
         * @param alias alias of the method, used by jsb.
         */
        void registerAlias(@NonNull String name, @NonNull String alias);

        interface RegisteredMethod {

        }
    }

    /**
     * isAllowed decides by method name alone; isAllowedFor also takes the caller's url.
     */
    interface PermissionChecker {
        /**
         * Checks whether the method is allowed to be called.
         */
        boolean isAllowed(String methodName);

        /**
         * Checks whether the url is allowed to call the method.
         */
        boolean isAllowedFor(String url, String methodName);
    }

    /**
     * Read each time NamespaceManager creates a Namespace.
     */
    @NonNull
    JsBridgeConfig.MethodRegistry getMethodRegistry();

    @NonNull
    Executor getExecutor();

    /**
     * Passed to each new Namespace as its pool size.
     */
    int getPoolSize();

}
