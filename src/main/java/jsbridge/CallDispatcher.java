package jsbridge;

import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.sdk.component.a.w;
import com.torbedor.iReader.app.URL;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides the permission group of a call by the page it comes from: pages on the app's host, or on
 * an allowed origin, call as PROTECTED (methods marked PUBLIC or PROTECTED); other origins get none.
 */
public class CallDispatcher {
    public final Namespace namespace;
    public final Collection<String> allowedNamespaces;
    public final Collection<String> allowedOrigins;
    public final Set<NamespaceManager.NamespaceListener> listeners = new HashSet<>();
    public JsBridgeConfig.PermissionChecker permissionChecker;

    public CallDispatcher(Namespace namespace, Collection<String> allowedNamespaces, Collection<String> allowedOrigins) {
        this.namespace = namespace;
        this.allowedNamespaces = allowedNamespaces;
        this.allowedOrigins = allowedOrigins;
    }

    public void attach(NamespaceManager.NamespaceListener listener) {
        listeners.add(listener);
    }

    public void detach(NamespaceManager.NamespaceListener listener) {
        listeners.remove(listener);
    }

    public void setPermissionChecker(JsBridgeConfig.PermissionChecker permissionChecker) {
        this.permissionChecker = permissionChecker;
    }

    /**
     * The group the page at the address calls with, or null when it may not call the method. With
     * strict, a method the checker doesn't allow is refused even on the app's host.
     */
    public w getPermission(boolean strict, String pageUrl, BaseMethod method) {
        String host = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        boolean trusted = !TextUtils.isEmpty(host) && (host.equals(URL.getHostName()) || allowedOrigins.contains(host))
                || permissionChecker != null && permissionChecker.isAllowedFor(pageUrl, method.getMethodName());
        if (!trusted || method.getPermission() == w.PRIVATE
                || strict && permissionChecker != null && !permissionChecker.isAllowed(method.getMethodName())) {
            return null;
        }
        return w.PROTECTED;
    }
}
