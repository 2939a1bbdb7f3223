// Stand-in for the ad SDK image loader's callback-thread choice, which no registry serves.
package com.bytedance.sdk.component.d;

/** Where a load's result is delivered: the main thread, or the loading thread. */
public enum n {
    MAIN, IO
}
