/*
 * Keeps each setting in a public field, and each getter returns its field. Only enabled and
 * showDialog start true. There are setters only for autoOpen and showDialog, so the other fields
 * change only by direct assignment.
 */
package app.ad;

/**
 * The event config used when the ad module gives none: enabled, mode 0, no compliance check.
 */
public class DefaultDownloadListener implements DownloadListener {
    public int autoOpen;
    /**
     * showDialog has a setter here but no getter, so it can be read only through the field.
     */
    public boolean showDialog = true;
    public boolean customPath;
    public boolean startAfterClick;
    public boolean complianceCheck;
    public boolean enabled = true;
    /**
     * Starts null, so getUrlScheme returns null unless the field is assigned.
     */
    public String urlScheme;
    public boolean plansEnabled;
    public int mode;

    @Override
    public void setAutoOpen(int autoOpen) {
        this.autoOpen = autoOpen;
    }

    @Override
    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    @Override
    public boolean isCustomPath() {
        return customPath;
    }

    @Override
    public boolean isStartAfterClick() {
        return startAfterClick;
    }

    @Override
    public boolean isComplianceCheckEnabled() {
        return complianceCheck;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getUrlScheme() {
        return urlScheme;
    }

    @Override
    public boolean isPlansEnabled() {
        return plansEnabled;
    }

    @Override
    public int getMode() {
        return mode;
    }
}
