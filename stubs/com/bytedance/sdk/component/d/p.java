// Stand-in for the ad SDK image loader's result kinds, which no registry serves.
package com.bytedance.sdk.component.d;

/** What a load gives: a decoded bitmap, or the raw bytes. */
public enum p {
    BITMAP, RAW
}
