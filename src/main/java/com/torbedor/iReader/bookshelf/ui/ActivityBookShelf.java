package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.os.Bundle;

import app.delayed.DelayedRunnableManager;

/**
 * The home screen that the start opens.
 */
public class ActivityBookShelf extends Activity {
    public static volatile boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Work that the start put off until the home screen shows.
            DelayedRunnableManager.getInstance().runGroup(DelayedRunnableManager.groupIdBookshelfWindowFocus);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }
}
