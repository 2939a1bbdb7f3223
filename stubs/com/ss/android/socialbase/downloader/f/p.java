package com.ss.android.socialbase.downloader.f;

import com.ss.android.socialbase.downloader.exception.BaseException;

/**
 * Stand-in for the outside downloader SDK's "segment reader stopped" signal, naming the step.
 */
public class p extends BaseException {
    public p(String step) {
        super(1068, "reader stopped: " + step);
    }
}
