/*
 * Builds a vertical layout with an optional 48dp title above a WebView that fills the rest. The
 * WebView's client sends every resource request to WebViewCache.interceptResource. A JsBridge with
 * a fastjson converter registers "do_command". load() is guarded by mLoaded, so onCreateView,
 * onResume and onHiddenChanged can all call it while the URL loads only once per view. The first
 * load in the process also starts WebViewCache's config fetch. onDestroyView destroys the bridge
 * and the WebView and nulls mWebView, so later load calls return at once.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.cata.akmh.R;

import org.json.JSONObject;

import app.download5.WebViewCache;
import jsbridge.CallContext;
import jsbridge.JsBridge;
import jsbridge.JsBridgeBuilder;
import jsbridge.JsonConverter;
import jsbridge.StatelessMethod;

/**
 * A page that shows a web address in a WebView (with the app's JS bridge), with the channel's title bar when the arguments
 * ask for it. Arguments: "url", "channelName", "isShowTitlebar", and "loadDataOnVisible" (load only
 * once the page is first shown, as the home tabs do). Its CSS and JS come from WebViewCache when
 * cached.
 */
public class WebFragment extends BaseFragment {
    public WebView mWebView;
    /** The page's bridge: "do_command" hands the page's command to PluginRely. */
    public JsBridge mBridge;
    /**
     * Reset in onCreateView, so a recreated view loads its URL again.
     */
    public boolean mLoaded;
    /** Whether the web pages' CSS/JS cache config was fetched in this run (once, with the first page). */
    public static boolean sCacheConfigFetched;

    public static WebFragment newInstance(Bundle bundle) {
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public String getUrl() {
        // Null without arguments; load treats a null or empty URL as nothing to load.
        return getArguments() == null ? null : getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty bundle makes every later getBoolean fall back to false, so nothing is deferred
        // and no title is shown.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.page_background);
        // The title needs both the flag and a non-empty channel name.
        if (args.getBoolean("isShowTitlebar", false) && !TextUtils.isEmpty(args.getString("channelName"))) {
            TextView title = new TextView(inflater.getContext());
            title.setId(R.id.web_title);
            title.setText(args.getString("channelName"));
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            // 48 is in dp; at density 3.0 it becomes 144 px, and the cast truncates any fraction.
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (48 * inflater.getContext().getResources().getDisplayMetrics().density)));
        }
        mWebView = new WebView(inflater.getContext());
        mWebView.setId(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // When this returns null, the WebView fetches the resource itself, as
                // WebViewClient does by default.
                return WebViewCache.interceptResource(request.getUrl().toString());
            }
        });
        // The bridge converts its JSON with fastjson in both directions.
        mBridge = new JsBridgeBuilder(mWebView).setJsonConverter(new JsonConverter() {
            @Override
            public <T> T fromJson(String json, java.lang.reflect.Type type) {
                return com.alibaba.fastjson.JSON.parseObject(json, type);
            }

            @Override
            public <T> String toJson(T obj) {
                return com.alibaba.fastjson.JSON.toJSONString(obj);
            }
        }).build();
        mBridge.registerStateless("do_command", new StatelessMethod<JSONObject, JSONObject>() {
            @Override
            public JSONObject invoke(JSONObject command, CallContext context) {
                // The command goes on as its JSON string, and the page gets an empty object back
                // straight away.
                PluginRely.invokeJavascriptActionDoCommend(mWebView, command.toString());
                return new JSONObject();
            }
        });
        // Height 0 with weight 1 makes the WebView take all the space left below the title.
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // With "loadDataOnVisible" set, the first load waits for onResume or onHiddenChanged to
        // find the page shown.
        mLoaded = false;
        if (!args.getBoolean("loadDataOnVisible", false)) {
            load();
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden page waits; onHiddenChanged loads it when it is shown.
        if (!isHidden()) {
            load();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            load();
        }
    }

    /** Loads the page once. */
    public void load() {
        String url = getUrl();
        // Returns if the page is already loaded, the view is gone, or there is no URL.
        if (mLoaded || mWebView == null || TextUtils.isEmpty(url)) {
            return;
        }
        mLoaded = true;
        if (!sCacheConfigFetched) {
            // Static and set before the fetch, so the fetch starts at most once per process, even
            // if it fails.
            sCacheConfigFetched = true;
            new WebViewCache().fetchCacheConfig();
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // mBridge is set whenever mWebView is, because both are created in onCreateView.
            // Nulling the WebView makes later load calls return.
            mBridge.destroy();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }
}
