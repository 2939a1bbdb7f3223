/*
 * Byte codes stored in PushMessage.type to classify a message.
 */
package app.push;

public class MessageType {
    public final static byte TYPE_NONE = 0;
    public final static byte TYPE_NOTIFY = 1;
    public final static byte TYPE_ALERT = 2;
    public final static byte TYPE_BROADCAST = 127;
}
