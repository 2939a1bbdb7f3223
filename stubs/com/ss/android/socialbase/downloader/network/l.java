package com.ss.android.socialbase.downloader.network;

/**
 * Stand-in for the outside downloader SDK's constant set (obfuscated name kept).
 */
public enum l {
    UNKNOWN, POOR, MODERATE, GOOD, EXCELLENT
}
