package thirdlogin;

/**
 * The answer of a third-party sign-in.
 */
public interface LoginCallback {
    void onLoginResult(boolean isSuccess, int code);

    /** The platform's own app is needed to go on. */
    void onAlipayRequired();

    void onLoginSkipped();
}
