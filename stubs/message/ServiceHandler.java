package message;

/**
 * Stand-in for the vendor push SDK's handler of the push app's incoming service messages; PushManager
 * only keeps it, and nothing here calls on it.
 */
public class ServiceHandler implements MessageHandler {
}
