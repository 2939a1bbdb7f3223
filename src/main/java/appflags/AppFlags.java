package appflags;

/**
 * Process-wide flags of the app's state.
 */
public class AppFlags {
    /** Set once the app has come to the foreground in this process. */
    public static volatile boolean enteredForeground;
}
