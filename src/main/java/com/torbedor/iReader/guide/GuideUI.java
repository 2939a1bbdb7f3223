/*
 * Shows a one-time guide popup below an anchor view and stores the key in SPHelperTemp once shown,
 * so later calls return early.
 */
package com.torbedor.iReader.guide;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.vellelor.cata.akmh.R;

/** A one-time guide bubble under an anchor view; once shown, its key is stored and it shows no more. */
public class GuideUI {
    public PopupWindow popup;

    public void postShow(final Activity activity, final View anchor, final String key) {
        if (anchor == null || SPHelperTemp.getInstance().getBoolean(key, false)) {
            return;
        }
        // Deferred to the anchor's message queue; by then the activity may be finishing or the
        // anchor detached, and a popup cannot show without a window token.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || anchor.getWindowToken() == null) {
                    return;
                }
                TextView text = new TextView(activity);
                text.setText(R.string.guide_send_gift);
                text.setBackgroundResource(R.color.white);
                popup = new PopupWindow(text, View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED, true);
                popup.setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.showAsDropDown(anchor);
                // Stored only after showing, so a run that returned early leaves the guide to show
                // on a later call.
                SPHelperTemp.getInstance().setBoolean(key, true);
            }
        });
    }
}
