package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the outside downloader SDK's "download paused" signal, thrown out of a read loop.
 */
public class c extends BaseException {
    public c() {
        super(1068, "download paused");
    }
}
