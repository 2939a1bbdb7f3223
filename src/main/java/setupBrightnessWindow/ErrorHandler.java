package setupBrightnessWindow;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * Handles a download's error before it is reported.
 */
public interface ErrorHandler {
    void handleError(int errorCode, DownloadInfo mInfo, String mErrorMessage, String mIgnoreErrorMessage);
    boolean isHandled(boolean notify);
    String getErrorMessage();
}
