package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the outside downloader SDK's "download canceled" signal, thrown out of a read loop.
 */
public class e extends BaseException {
    public e() {
        super(1067, "download canceled");
    }
}
