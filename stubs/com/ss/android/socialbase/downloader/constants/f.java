package com.ss.android.socialbase.downloader.constants;

/**
 * Stand-in for the outside downloader SDK's constant set (obfuscated name kept).
 */
public enum f {
    ENQUEUE_NONE, ENQUEUE_HEAD, ENQUEUE_TAIL
}
