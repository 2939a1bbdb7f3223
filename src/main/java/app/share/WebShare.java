/*
 * Book share that reports results back to a WebView page: onShareDone runs on the UI thread,
 * passes success details to the page's shareStatus function and always ends with reportStatus.
 */
package app.share;

import android.webkit.WebView;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class WebShare extends BookShare {
    public WebView webView;

    public WebShare(WebView webView) {
        this.webView = webView;
    }

    public static WebView getWebView(WebShare webShare) {
        return webShare.webView;
    }

    @Override
    public void onShareDone(final MessageReq t, final int c, final String msg) {
        super.onShareDone(t, c, msg);
        // Without a WebView nothing is reported and the Share status is left unchanged.
        if (webView == null)
            return;
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Only status 0 sends the message type, position and attract fields to the page; a
                // JSON failure is logged and reportStatus still runs.
                if (c == 0) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("type", t.mMsgType);
                        json.put("pos", t.mPos);
                        json.put("attr", t.mAttract);
                        String str = json.toString();
                        getWebView(WebShare.this).loadUrl("javascript:shareStatus(" + str + ")");
                    }
                    catch (Exception e)
                    {
                        LOG.e(e);
                    }
                }
                reportStatus(c);
            }
        });
    }

    public void reportStatus(int c) {
        Share.getInstance().setSharedStatus(Integer.MIN_VALUE);
        try {
            // Sends '1' for status 0 and '0' for any other status, after the Share status has been
            // set to Integer.MIN_VALUE.
            webView.loadUrl("javascript:client_share_status('" + (c == 0 ? 1 : 0) + "')");
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
