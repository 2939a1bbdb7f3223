// Stand-in for the ad SDK's parse/network error (adnet), which no registry serves.
package com.bytedance.sdk.component.adnet.err;

import net.IdeaCallbacks;

public class e extends VAdError {
    public e(Throwable cause, int errorCode) {
        super(String.valueOf(cause), cause, null, errorCode);
    }

    public e(IdeaCallbacks response) {
        super("bad response, status " + (response == null ? -1 : response.statusCode), null, response,
                response == null ? -1 : response.statusCode);
    }
}
