/*
 * Re-enables the like icon on the application handler once a response arrives, ending the lock
 * that onClick set.
 */
package com.torbedor.iReader.read.ui;

public class LikeEnableClickRunnable implements Runnable {
  public final LikeHttpListener httpListener;

  public LikeEnableClickRunnable(LikeHttpListener httpJsonResponse) {
    this.httpListener = httpJsonResponse;
  }

  @Override
  public void run() {
    httpListener.clickListener.likeIcon.setClickable(true);
  }
}
