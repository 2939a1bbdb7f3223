package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the outside downloader SDK's "retry this chunk" signal.
 */
public class i extends BaseException {
    public i(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
