/*
 * Contract for wrapping and classifying download errors and for exposing a connector and a
 * connection factory. NoOpErrorHandler is a default that reports disabled, treats nothing as
 * retryable and returns null from wrapError and both getters, so callers must null-check those
 * results.
 */
package app.download2;

import com.ss.android.socialbase.downloader.exception.g;

public interface ErrorHandler {
    class NoOpErrorHandler implements ErrorHandler {
        @Override
        public g wrapError(Throwable ex, String stage) {
            return null;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isRetryable(Throwable ex) {
            return false;
        }

        @Override
        public app.network.download.DownloadConnector getNetworkInfo() {
            return null;
        }

        @Override
        public app.network.download.ConnectionFactory getStorageInfo() {
            return null;
        }
    }

    g wrapError(Throwable ex, String stage);

    boolean isEnabled();

    boolean isRetryable(Throwable ex);

    app.network.download.DownloadConnector getNetworkInfo();

    app.network.download.ConnectionFactory getStorageInfo();
}
