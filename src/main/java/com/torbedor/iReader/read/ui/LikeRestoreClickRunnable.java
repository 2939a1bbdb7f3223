package com.torbedor.iReader.read.ui;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.tools.Util;

public class LikeRestoreClickRunnable implements Runnable {
  public final LikeHttpListener httpListener;

  public LikeRestoreClickRunnable(LikeHttpListener httpJsonResponse) {
    this.httpListener = httpJsonResponse;
  }

  @Override
  public void run() {
    // Re-enables the icon that onClick disabled, after a failed request, and redraws count, icon
    // and color from the unchanged model, undoing the optimistic update from onClick.
    httpListener.clickListener.likeIcon.setClickable(true);
    httpListener.clickListener.likeCountView.setText(Util.getFormatNum(httpListener.clickListener.idea.likeNum));
    if (httpListener.clickListener.idea.liked) {
      httpListener.clickListener.likeIcon.setImageResource(R.drawable.up_press);
      httpListener.clickListener.likeCountView.setTextColor(httpListener.clickListener.parent.fragment.getResources().getColor(R.color.color_common_text_accent));
    } else {
      httpListener.clickListener.likeIcon.setImageResource(R.drawable.up_default);
      httpListener.clickListener.likeCountView.setTextColor(httpListener.clickListener.parent.fragment.getResources().getColor(R.color.color_common_text_secondary));
    }
  }
}
