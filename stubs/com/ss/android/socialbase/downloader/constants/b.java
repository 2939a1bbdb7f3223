package com.ss.android.socialbase.downloader.constants;

/**
 * Stand-in for the outside downloader SDK's constant set (obfuscated name kept).
 */
public enum b {
    BYTE_INVALID_RETRY_STATUS_NONE, BYTE_INVALID_RETRY_STATUS_DOWNLOADING, BYTE_INVALID_RETRY_STATUS_DOWNLOADED
}
