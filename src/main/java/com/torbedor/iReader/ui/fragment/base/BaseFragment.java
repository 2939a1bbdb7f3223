package com.torbedor.iReader.ui.fragment.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

/**
 * Base of the app's pages shown inside an activity (the home tabs): a support Fragment with a
 * main-thread handler whose messages go to handleMessage.
 */
public class BaseFragment extends Fragment {
    public Handler mHandler;

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return BaseFragment.this.handleMessage(msg);
                }
            });
        }
        return mHandler;
    }

    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
