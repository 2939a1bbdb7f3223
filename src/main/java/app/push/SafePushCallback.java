/*
 * Forwards each PushCallback event to a delegate and discards any Throwable it throws, so a
 * failing listener never reaches the code that raised the event.
 */
package app.push;

import java.util.List;
import java.util.Set;

public class SafePushCallback implements PushCallback {
    /**
     * If this is null, every call does nothing, because the NullPointerException is caught as
     * well.
     */
    public PushCallback delegate;

    public SafePushCallback(PushCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onConnected() {
        // The empty catch leaves the caller with no sign that the delegate failed.
        try {
            delegate.onConnected();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onMessage(PushMessage message) {
        try {
            delegate.onMessage(message);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onMessageBatch(List<PushMessage> messageList) {
        try {
            delegate.onMessageBatch(messageList);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onClosed() {
        try {
            delegate.onClosed();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onReset() {
        try {
            delegate.onReset();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onTagsUpdated(Set<String> tags) {
        try {
            delegate.onTagsUpdated(tags);
        } catch (Throwable t) {
        }
    }
}
