package com.ss.android.socialbase.downloader.model;

/**
 * Stand-in for the outside downloader SDK's HTTP header pair (obfuscated member names kept).
 */
public class c {
    public final String name;
    public final String value;

    public c(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String OooO00o() {
        return name;
    }

    public String OooO0O0() {
        return value;
    }
}
