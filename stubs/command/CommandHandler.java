package command;

/**
 * Stand-in for the vendor push SDK's command handler type, as PushManager lists its handlers.
 */
public interface CommandHandler {
}
