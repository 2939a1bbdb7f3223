/*
 * Connects a WebView's JavaScript to the app's registered bridge methods. A page's call arrives on
 * the JS thread and is moved to the main thread. There it is parsed into a CallMessage and handed
 * to JsBridgeCore together with a CallContext. Whatever result comes back, or any error, is sent
 * to the page as a script evaluated in the WebView. destroy lets the core go and removes the JS
 * object.
 */
package jsbridge;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web page's bridge: adds the JS object jsObjectName to the WebView. A page calls
 * jsObjectName.call(json) with {"func", "params" (an object), "__callback_id", "namespace"}; the
 * call goes through JsBridgeCore on the main thread, its permission decided by the page's address,
 * and the answer (ResultFactory's) goes back under the callback id to the page's
 * window[jsObjectName + "Callback"](callbackId, answer).
 */
public class JsBridge implements BridgeHost {
    public final JsBridgeBuilder builder;
    public final WebView webView;
    public final JsBridgeCore core;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public JsBridge(JsBridgeBuilder builder) {
        this.builder = builder;
        this.webView = builder.webView;
        // Answers go through builder.host when the builder has one, otherwise through this
        // bridge's own dispatchResult.
        this.core = new JsBridgeCore(builder, builder.host != null ? builder.host : this, null);
        if (webView != null) {
            webView.addJavascriptInterface(this, builder.jsObjectName);
        }
    }

    public JsBridge registerStateless(String methodName, StatelessMethod<?, ?> method) {
        core.registerStateless(methodName, method);
        return this;
    }

    public JsBridge registerStateful(String methodName, StatefulMethod.StatefulFactory factory) {
        core.registerStateful(methodName, factory);
        return this;
    }

    /** The page's call, on the page's JS thread. */
    @JavascriptInterface
    public void call(final String message) {
        // JavascriptInterface methods run on a WebView thread, not the main one, so the message is
        // posted to the main looper before anything is parsed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handle(message);
            }
        });
    }

    public void handle(String message) {
        CallMessage call;
        try {
            JSONObject json = new JSONObject(message);
            JSONObject params = json.optJSONObject("params");
            call = CallMessage.builder()
                    .setMethodName(json.optString("func"))
                    .setParams(params == null ? "{}" : params.toString())
                    .setCallbackId(json.optString("__callback_id"))
                    .setNamespace(json.optString("namespace", builder.defaultNamespace))
                    .setType(json.optString("__msg_type", "call"))
                    .build();
        } catch (JSONException e) {
            JsBridgeLog.logError("bad call " + message, e);
            // Malformed JSON is logged and dropped; with no callback id known, the page gets no
            // answer.
            return;
        }
        if (CallMessage.isInvalid(call)) {
            return;
        }
        CallContext context = new CallContext();
        context.context = builder.context != null ? builder.context : webView.getContext();
        // The page's current address goes into the context, held in its methodName field.
        context.methodName = webView == null ? null : webView.getUrl();
        context.bridge = core;
        try {
            JsBridgeCore.JsBridgeResult result = core.handleCall(call, context);
            if (result == null) {
                dispatchResult(ResultFactory.error(new BridgeException(2, "not registered: " + call.methodName)), call);
            } else if (result.success) {
                dispatchResult(result.data, call);
            }
        } catch (Exception e) {
            dispatchResult(ResultFactory.error(e), call);
        }
    }

    @Override
    public void dispatchResult(String result, CallMessage call) {
        if (webView == null || android.text.TextUtils.isEmpty(call.callbackId)) {
            return;
        }
        String callback = "window." + builder.jsObjectName + "Callback";
        // Example: object "bridge", id "7" and result {"code":0} run
        // window.bridgeCallback&&window.bridgeCallback("7",{"code":0}). The && skips pages that
        // define no callback, quote makes the id a string literal, and the result is inserted as
        // raw JSON.
        webView.evaluateJavascript(callback + "&&" + callback + "(" + JSONObject.quote(call.callbackId)
                + "," + result + ")", null);
    }

    public void destroy() {
        core.destroy();
        if (webView != null) {
            webView.removeJavascriptInterface(builder.jsObjectName);
        }
    }
}
