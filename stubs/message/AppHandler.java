package message;

/**
 * Stand-in for the vendor push SDK's handler of the push app's incoming app messages; PushManager
 * only keeps it, and nothing here calls on it.
 */
public class AppHandler implements MessageHandler {
}
