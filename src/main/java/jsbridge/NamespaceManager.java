/*
 * Keeps one Namespace object per name, creating it lazily from the shared JsBridgeConfig's pool
 * size, method registry and executor. getNamespace only serves names in allowedNamespaces plus
 * "host", and throws IllegalArgumentException for others. config must be set before the first new
 * namespace is created.
 */
package jsbridge;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NamespaceManager {

    public JsBridgeConfig config;

    public Collection<String> allowedNamespaces = new java.util.HashSet<>();

    public Set<NamespaceListener> listeners = new java.util.HashSet<>();

    public Map<String, Namespace> namespaces = new java.util.HashMap<>();

    private Namespace getOrCreate(String namespaceName, @Nullable JSONObject jsonObject) {
        Namespace namespace = namespaces.get(namespaceName);
        if (namespace == null) {
            namespace = new Namespace(
                    namespaceName,
                    config.getPoolSize(),
                    config.getMethodRegistry(),
                    config.getExecutor(),
                    jsonObject
            );
            namespaces.put(namespaceName, namespace);
        } else if (jsonObject != null) {
            namespace.updateConfig(jsonObject);
        }

        return namespace;
    }

    public Namespace getNamespace(@NonNull String namespaceName) {
        // Example: with allowedNamespaces empty, "host" resolves while any other name throws.
        if (allowedNamespaces.contains(namespaceName) || TextUtils.equals(namespaceName, "host")) {
            return getOrCreate(namespaceName, null);
        }

        throw new IllegalArgumentException("Namespace: " + namespaceName + " not registered.");
    }

    public void addListener(NamespaceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NamespaceListener listener) {
        listeners.remove(listener);
    }

    public interface NamespaceListener {

    }
}
