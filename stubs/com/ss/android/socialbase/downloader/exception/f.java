package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the outside downloader SDK's error about the answer's length (content length,
 * byte counts).
 */
public class f extends BaseException {
    public f(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
