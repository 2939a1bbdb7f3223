package app.notes;

/**
 * Fetches missing book covers for signed-out users.
 */
public class BookCoverHelper {
    public static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }
}
