/*
 * Handles a tap on an idea's like icon by showing the toggled state at once and then posting a
 * praise request. LikeHttpListener later re-enables the icon and either commits the toggle or
 * reverts it. This method changes only the views, while idea.liked and likeNum stay as they were
 * until LikeResponseRunnable updates them on success.
 */
package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.cata.akmh.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import java.util.HashMap;
import java.util.Map;

import params.ShareParams;

import reader.highlight.Idea;

public class LikeClickListener implements View.OnClickListener {

  public final int position;
  public final BookBrowserFragment.IdeaListAdapter parent;
  public final ImageView likeIcon;
  public final Idea idea;
  public final TextView likeCountView;
  public final TextView plusOneView;

  public LikeClickListener(BookBrowserFragment.IdeaListAdapter adapter, ImageView likeIcon, Idea idea, TextView likeCountView, TextView plusOneView, int position) {
    this.parent = adapter;
    this.likeIcon = likeIcon;
    this.idea = idea;
    this.likeCountView = likeCountView;
    this.plusOneView = plusOneView;
    this.position = position;
  }

  @Override
  public void onClick(View v) {
    // Returns before the icon is disabled, so with no network the icon stays clickable.
    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
      APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
      return;
    }
    // Stays unclickable until LikeEnableClickRunnable or LikeRestoreClickRunnable runs, which
    // blocks a second request while one is pending.
    likeIcon.setClickable(false);
    if (idea.liked) {
      // idea.liked still holds the pre-tap state, so a liked idea with likeNum 10 now shows 9.
      likeCountView.setText(Util.getFormatNum(idea.likeNum - 1));
      likeIcon.setImageResource(R.drawable.up_default);
      likeCountView.setTextColor(parent.fragment.getResources().getColor(R.color.color_common_text_secondary));
    } else {
      plusOneView.setVisibility(View.VISIBLE);
      likeCountView.setText(Util.getFormatNum(idea.likeNum + 1));
      likeIcon.setImageResource(R.drawable.up_press);
      likeCountView.setTextColor(parent.fragment.getResources().getColor(R.color.color_common_text_accent));

      // The label rises 20 dp during a 300 ms animation driven by the two listeners.
      int distance = Util.dipToPixel2(APP.getAppContext(), 20);
      ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
      valueAnimator.setDuration(300L);
      valueAnimator.addUpdateListener(new LikeAnimUpdateListener(this, distance));
      valueAnimator.addListener(new LikeAnimEndListener(this));
      valueAnimator.start();
    }
    // The parameters are the same for like and unlike, so the request carries no direction.
    Map<String, String> map = new HashMap<>();
    map.put("circleId", idea.getCycleId());
    map.put("topicId", idea.getTopicId());
    ShareParams.appendCommonParams(map);
    HttpChannel tool = new HttpChannel();
    tool.setOnHttpEventListener(new LikeHttpListener(this));
    tool.postUrlParams(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), map);
  }
}
