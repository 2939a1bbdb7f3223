package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the outside downloader SDK's wrapped error: a throwable and the stage where it
 * happened.
 */
public class g extends BaseException {
    public final String stage;

    public g(Throwable cause, String stage) {
        super(1000, cause);
        this.stage = stage;
    }
}
