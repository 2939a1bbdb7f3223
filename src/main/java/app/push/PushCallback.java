/*
 * Listener for connection lifecycle, single and batched messages, and tag updates.
 */
package app.push;

import java.util.List;
import java.util.Set;

public interface PushCallback {
    void onConnected();
    void onMessage(PushMessage message);
    void onMessageBatch(List<PushMessage> messageList);
    void onClosed();
    void onReset();
    void onTagsUpdated(Set<String> tags);
}
