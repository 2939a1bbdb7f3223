/*
 * Forwards messages to a MessageListener held only weakly, so the handler does not keep the
 * listener alive; once it is collected, messages are dropped without notice.
 */
package app.worker;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler
{
    public final WeakReference<MessageListener> listenerRef;

    public WeakHandler( Looper looper, MessageListener listener)
    {
        super(looper);
        listenerRef = new WeakReference<>(listener);
    }


    @Override
    public void handleMessage(Message msg)
    {
        final MessageListener listener = listenerRef.get();
        if (listener != null && msg != null)
        {
            listener.onMessage(msg);
        }
    }

    public interface MessageListener
    {
        void onMessage(Message msg);
    }
}
