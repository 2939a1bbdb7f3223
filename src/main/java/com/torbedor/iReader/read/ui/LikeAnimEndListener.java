/*
 * Hides the "+1" label of the owning LikeClickListener once its rise-and-fade animation ends,
 * returning it to the state that onClick had made visible.
 */
package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class LikeAnimEndListener extends AnimatorListenerAdapter {
  public final LikeClickListener clickListener;

  public LikeAnimEndListener(LikeClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    clickListener.plusOneView.setVisibility(View.INVISIBLE);
  }
}
