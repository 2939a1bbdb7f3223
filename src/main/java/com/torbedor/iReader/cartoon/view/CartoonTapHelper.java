package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;

/**
 * A tap on a reader view posts 910021 to the reader: the middle third of the width opens the
 * menu (910022), the left third turns back (910023), the right third turns on (910024).
 */
public class CartoonTapHelper extends GestureDetector.SimpleOnGestureListener {
    public final GestureDetector detector;
    public final View view;

    public CartoonTapHelper(Context context, View view) {
        this.view = view;
        detector = new GestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int third = Math.max(view.getWidth() / 3, 1);
        int event = e.getX() < third ? 910023 : (e.getX() > view.getWidth() - third ? 910024 : 910022);
        APP.sendMessage(910021, Integer.valueOf(event));
        return true;
    }
}
