package app.share;

/**
 * A share that waits for a sign-in; told when the login page closes.
 */
public interface ShareLoginListener {
    void onLoginDone();
}
