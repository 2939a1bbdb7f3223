// Stand-in for the ad SDK's web-bridge permission groups, which no registry serves.
package com.bytedance.sdk.component.a;

/** Permission groups, from the least to the most trusted. */
public enum w {
    PUBLIC, PROTECTED, PRIVATE
}
