package app.download.ui;

/**
 * Download status checks of the button.
 */
public class ChapPackInfoRequest {
    /** -5: the download waits for Wi-Fi. */
    public static boolean isWaitingWifi(int status) {
        return status == -5;
    }
}
