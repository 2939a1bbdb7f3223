package command;

/**
 * Stand-in for the vendor push SDK's schedule command handler; PushManager only keeps it, and
 * nothing here calls on it.
 */
public class ScheduleHandler implements CommandHandler {
}
