package login;

/** What the comic reader asks of the device's display: it has no display region or rounded corners. */
public class CartoonLoginHelper {
    public static boolean isDisplayRegionSupported() {
        return false;
    }

    public static boolean isRoundCornerSupported() {
        return false;
    }
}
