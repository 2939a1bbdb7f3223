package jsbridge;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * A named group of bridge methods with its remote permission config (null until one is fetched).
 */
public class Namespace {
    public final String name;
    public final int poolSize;
    public final JsBridgeConfig.MethodRegistry registry;
    public final Executor executor;
    public JSONObject config;

    /** A call that needs the remote config before one is fetched. */
    public static class ConfigNotFoundException extends RuntimeException {
        public ConfigNotFoundException(String namespace) {
            super("no config for " + namespace);
        }
    }

    public Namespace(String name, int poolSize, JsBridgeConfig.MethodRegistry registry, Executor executor, JSONObject config) {
        this.name = name;
        this.poolSize = poolSize;
        this.registry = registry;
        this.executor = executor;
        this.config = config;
    }

    public void updateConfig(JSONObject config) {
        this.config = config;
    }
}
