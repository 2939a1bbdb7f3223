/*
 * Callback handed to DownloadConfirmListener.confirmDownload, run through onConfirm.
 */
package app.download4;

public interface ConfirmCallback {
    void onConfirm();
}
