/*
 * Reports a save's outcome, either onSuccess or onFailed with a BaseException.
 */
package setupBrightnessWindow;

import com.ss.android.socialbase.downloader.exception.BaseException;

public interface SaveCallback {
    void onSuccess();

    void onFailed(BaseException exception);
}
