package com.ss.android.socialbase.downloader.f;

import com.ss.android.socialbase.downloader.exception.BaseException;

/**
 * Stand-in for the outside downloader SDK's segment error: a segment could not be applied.
 */
public class j extends BaseException {
    public j(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
