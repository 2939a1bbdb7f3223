package com.ss.android.socialbase.downloader.constants;

/**
 * Stand-in for the outside downloader SDK's constant set (obfuscated name kept).
 */
public enum a {
    ASYNC_HANDLE_NONE, ASYNC_HANDLE_DOWNLOADING, ASYNC_HANDLE_DOWNLOADED, ASYNC_HANDLE_WAITING, ASYNC_HANDLE_RESTART
}
