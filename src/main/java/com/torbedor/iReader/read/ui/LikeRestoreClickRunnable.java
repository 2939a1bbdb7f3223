package com.torbedor.iReader.read.ui;

public class LikeRestoreClickRunnable implements Runnable {
  public final LikeHttpListener httpListener;

  public LikeRestoreClickRunnable(LikeHttpListener httpJsonResponse) {
    this.httpListener = httpJsonResponse;
  }

  @Override
  public void run() {
    // Re-enables the icon that onClick disabled, after a failed request.
    httpListener.clickListener.likeIcon.setClickable(true);
  }
}
