/*
 * Extends WebView to save and restore scroll position as fractions of the scroll range, and to
 * route each address passed to loadUrl. A null, empty or exact base-URL address shows a small HTML
 * page naming it. An address containing the base URL loads in place after IdeaRequest rewrites it.
 * Every other address, including those containing "b10/app", goes to an ACTION_VIEW intent.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.torbedor.iReader.tools.Util;

import request.IdeaRequest;

import webserver.ChmConfig;

public class BookView_Web extends WebView {


    public void recycle() {

    }

    public float getHorizontalScrollPercent() {
        final int hRange = computeHorizontalScrollRange();
        final int x = getScrollX();
        // Gives 0 unless both the offset and the range are positive; for example, scrollX 250 in a
        // range of 1000 yields 0.25.
        float percent = (hRange > 0 && x > 0) ? x / (float) hRange : 0;
        return percent;
    }

    public float getVerticalScrollPercent() {
        final int y = getScrollY();
        final int vRange = computeVerticalScrollRange();
        float percent = (y > 0 && vRange > 0) ? y / (float) vRange : 0;
        return percent;
    }

    public void scrollToPercent(float h, float v) {
        // Reverses the getters: v 0.25 with a vertical range of 2000 scrolls to y 500, and each
        // product is truncated to an int.
        scrollTo((int) (computeHorizontalScrollRange() * h),
                (int) (computeVerticalScrollRange() * v));
        invalidate();
    }

    public BookView_Web(Context context) {
        super(context);

        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context, AttributeSet attrs) {
        super(context, attrs);

        Util.disableAccessibility(context);
    }

    public BookView_Web(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Util.disableAccessibility(context);
    }

    @Override
    public void loadUrl(String url) {
        ChmConfig conf = ChmConfig.getInstance();

        if (url == null || url.length() < 1
                || conf.getBaseUrl().equalsIgnoreCase(url)) {
            // The address is HTML-escaped so it renders as text, and a null address is shown as
            // "null".
            String szReason = TextUtils.htmlEncode(String.format("%s", url));
            String unavailable = "<html><body><table width='100%25' height='100%25' border=0><tr><td align=center valign=middle><b><br><br>"
                    + szReason
                    + "</b></td></tr></table></body></html>";

            loadDataWithBaseURL(null, unavailable, "text/html", "UTF-8", null);
            return;
        }

        // Pages under the base URL load in place, everything else opens externally
        if (url.toLowerCase().contains("b10/app")) {
        } else if (url.toLowerCase().contains(conf.getBaseUrl())) {
            // zoom starts at 0, so the first in-place load passes scale 0 unless setZoom chose
            // another value. Resetting it to -1 makes later loads keep the current scale, where
            // getScale 1.5 becomes 150.
            if (zoom >= 0) {
                setInitialScale(zoom);
                zoom = -1;
            } else {
                setInitialScale((int) (getScale() * 100));
            }

            final String loadurl = IdeaRequest.getInstance().buildUrl(url);
            super.loadUrl(loadurl);
            return;
        }

        // An address containing "b10/app" also reaches this point, because its branch above is
        // empty. A failure to start the activity is printed and swallowed.
        try {
            Uri uri_open = Uri.parse(url);
            Intent intent_open = new Intent(Intent.ACTION_VIEW, uri_open);
            getContext().startActivity(intent_open);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-negative value is used once as the initial scale by the next in-place load.
     */
    public int zoom;

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

}
