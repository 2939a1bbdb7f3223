package com.torbedor.iReader.View.box.listener;

import android.view.View;

/** A seek bar's moves: adjust while dragging, onSeek when let go. */
public interface ListenerSeek {
    void adjust(View v, int progress, int maxProgress);

    void onSeek(View v, int progress, int maxProgress);
}
