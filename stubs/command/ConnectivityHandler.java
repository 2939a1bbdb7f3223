package command;

/**
 * Stand-in for the vendor push SDK's connectivity command handler; PushManager only keeps it, and
 * nothing here calls on it.
 */
public class ConnectivityHandler implements CommandHandler {
}
