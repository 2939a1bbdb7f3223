/*
 * Collects the settings for a JsBridge and checks them in build() before handing itself to the
 * JsBridge constructor. JsBridgeCore copies jsonParser, listener, strictPermission and privateOnly
 * from it at construction and hands the namespace and origin sets to its CallDispatcher.
 */
package jsbridge;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builder used for creating JsBridge instance.
 *
 */
public class JsBridgeBuilder {

    public BridgeHost host;

    public WebView webView;

    public String jsObjectName = "IESJSBridge";

    public Context context;

    public JsonParser jsonParser;

    public boolean debug;

    public boolean logging;

    public JsBridgeExtension extension;

    public CallListener listener;

    public boolean hostless;

    // Used in private only mode
    public boolean privateOnly;

    public String defaultNamespace = "host";

    public final Set<String> allowedNamespaces = new LinkedHashSet<>();

    public final Set<String> allowedOrigins = new LinkedHashSet<>();

    public JsBridgeConfig.PermissionChecker permissionChecker;

    public boolean strictPermission = false;

    public JsBridgeBuilder(@NonNull WebView webView) {
        this.webView = webView;
    }

    private void validate() {
        // Rejects three cases: no WebView, no host and not hostless; an empty jsObjectName while a
        // WebView is set; or no jsonParser, so setJsonConverter must be called before build().
        if ((webView == null && !hostless && (host == null)) ||
                (TextUtils.isEmpty(jsObjectName) && webView != null) ||
                jsonParser == null) {
            throw new IllegalArgumentException(
                    "Requested arguments aren't set properly when building JsBridge."
            );
        }
    }

    public JsBridgeBuilder setPrivateOnly() {
        // When true, JsBridgeCore grants the PRIVATE permission to each registered method call
        // without asking its dispatcher.
        this.privateOnly = true;
        return this;
    }

    public JsBridgeBuilder setHost(@NonNull BridgeHost host) {
        this.host = host;
        return this;
    }

    public JsBridgeBuilder setJsonConverter(@NonNull JsonConverter jsonConverter) {
        // Wraps the converter so JSONObject params bypass it and outputs are checked for object
        // form.
        this.jsonParser = JsonParser.create(jsonConverter);
        return this;
    }

    public JsBridgeBuilder setJsObjectName(@NonNull String jsObjectName) {
        this.jsObjectName = jsObjectName;
        return this;
    }

    public JsBridgeBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public JsBridgeBuilder setLogging(boolean logging) {
        this.logging = logging;
        return this;
    }

    public JsBridge build() {
        validate();
        return new JsBridge(this);
    }

    public JsBridgeBuilder() {
    }

}
