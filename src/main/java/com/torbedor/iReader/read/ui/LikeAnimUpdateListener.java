/*
 * Moves the "+1" label on each frame of the like animation, so that it rises and fades together as
 * the value runs from 0 to 1.
 */
package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;

public class LikeAnimUpdateListener implements ValueAnimator.AnimatorUpdateListener {
  public final LikeClickListener clickListener;
  public final int distance;

  public LikeAnimUpdateListener(LikeClickListener clickListener, int distance) {
    this.clickListener = clickListener;
    this.distance = distance;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // With distance 60 and value 0.5, the label sits 30 pixels up at alpha 0.5, and at value 1 it
    // is fully transparent.
    clickListener.plusOneView.setTranslationY(-distance * (float) animation.getAnimatedValue());
    clickListener.plusOneView.setAlpha(1.0f - (float) animation.getAnimatedValue());
  }
}
