// Stand-in for the ad SDK's network error type (adnet), which no registry serves.
package com.bytedance.sdk.component.adnet.err;

import net.IdeaCallbacks;

public class VAdError extends Exception {
    /** The server's answer when there was one. */
    public final IdeaCallbacks networkResponse;
    /** The app's error code (60x) or the HTTP status. */
    public final int errorCode;

    public VAdError(String message, Throwable cause, IdeaCallbacks response, int errorCode) {
        super(message, cause);
        this.networkResponse = response;
        this.errorCode = errorCode;
    }
}
