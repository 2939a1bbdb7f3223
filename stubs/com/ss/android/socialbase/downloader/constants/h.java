package com.ss.android.socialbase.downloader.constants;

/**
 * Stand-in for the outside downloader SDK's constant set (obfuscated name kept).
 */
public enum h {
    DELAY_RETRY_NONE, DELAY_RETRY_WAITING, DELAY_RETRY_DOWNLOADING, DELAY_RETRY_DOWNLOADED
}
