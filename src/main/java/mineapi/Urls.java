package mineapi;

/**
 * The Mine page's addresses; URL.setHost sets the web ones on the app's host. LOGIN_URL is the
 * route of the login screen.
 */
public class Urls {
    public static final String LOGIN_URL = "page://LoginActivity";
    public static String PROPERTY_URL;
    public static String PREFERENCE_URL;
}
