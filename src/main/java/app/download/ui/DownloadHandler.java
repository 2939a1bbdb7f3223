package app.download.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A handler that hands each message to its callback (the button's controller).
 */
public class DownloadHandler extends Handler {
    private final HandlerCallback callback;

    public DownloadHandler(Looper looper, HandlerCallback callback) {
        super(looper);
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }

    public interface HandlerCallback {
        void handleMessage(Message message);
    }
}
