package command;

/**
 * Stand-in for the vendor push SDK's statistics command handler; PushManager only keeps it, and
 * nothing here calls on it.
 */
public class StatisticsHandler implements CommandHandler {
}
