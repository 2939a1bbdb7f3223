package app.ad;

/**
 * An ad download's event config, as the ad module hands it in (DefaultDownloadListener when none).
 */
public interface DownloadListener {
    void setAutoOpen(int autoOpen);

    void setShowDialog(boolean showDialog);

    boolean isCustomPath();

    boolean isStartAfterClick();

    boolean isComplianceCheckEnabled();

    boolean isEnabled();

    String getUrlScheme();

    boolean isPlansEnabled();

    int getMode();
}
