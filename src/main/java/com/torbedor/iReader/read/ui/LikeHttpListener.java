/*
 * Turns HTTP events for a like request into UI work posted to the application handler. Code 5
 * re-enables the icon and, when a body exists, posts LikeResponseRunnable. Code 0 posts
 * LikeRestoreClickRunnable and shows a toast. Other codes are ignored.
 */
package com.torbedor.iReader.read.ui;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.plugin.PluginRely;

import http.HttpEvent;
import http.HttpEventListener;

public class LikeHttpListener implements HttpEventListener {
  public final LikeClickListener clickListener;

  public LikeHttpListener(LikeClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onHttpEvent(HttpEvent event, int eventCode, Object obj) {
    switch (eventCode) {
      // response received
      case 5:
        IreaderApplication.getInstance().getHandler().post(new LikeEnableClickRunnable(this));
        // Without a body, the icon is re-enabled but the optimistic views stay as onClick left
        // them.
        if (obj == null) {
          break;
        }
        String results0 = (String) obj;
        IreaderApplication.getInstance().getHandler().post(new LikeResponseRunnable(this, results0));
        break;
      // request failed
      case 0:
        IreaderApplication.getInstance().getHandler().post(new LikeRestoreClickRunnable(this));
        // liked is not yet updated, so true means an unlike attempt failed.
        if (clickListener.idea.liked) {
          PluginRely.showToast(R.string.detail_vote_cancel_fail);
        } else {
          PluginRely.showToast(R.string.detail_vote_fail);
        }
        break;
    }
  }
}
