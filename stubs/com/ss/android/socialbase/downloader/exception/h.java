package com.ss.android.socialbase.downloader.exception;

/**
 * Stand-in for the outside downloader SDK's retry decision for a chunk error.
 */
public enum h {
    RETURN, CONTINUE
}
