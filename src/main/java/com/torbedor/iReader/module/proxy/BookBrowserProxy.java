package com.torbedor.iReader.module.proxy;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

/** The reader module's face: a message view that a reader may show over its pages. */
public interface BookBrowserProxy {
    View getMessageView(Activity activity, Handler handler);
}
