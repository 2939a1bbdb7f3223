package com.ss.android.socialbase.downloader.constants;

/**
 * Stand-in for the outside downloader SDK's constant set (obfuscated name kept).
 */
public enum d {
    SYNC_START, SYNC_SUCCESS
}
