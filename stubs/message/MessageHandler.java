package message;

/**
 * Stand-in for the vendor push SDK's message handler type, as PushManager lists its handlers.
 */
public interface MessageHandler {
}
