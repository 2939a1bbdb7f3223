/*
 * Wraps a delegate callback for router responses: non-success codes go to the stat listener, every
 * response is logged, and the delegate receives at most one response.
 */
package router;

import com.nearme.instant.router.callback.Callback;

import java.util.HashMap;
import java.util.Map;

import data.BookIdeaData;
import util.LogUtil;

public final class RouterResponseCallback extends Callback {
    public final String TAG = "router_response";
    public Callback delegate;

    public final void setDelegate(Callback callback) {
        // A null argument is replaced with an EmptyCallback, so this call never leaves the
        // delegate null.
        if (callback == null) {
            delegate = new EmptyCallback();
        } else {
            delegate = callback;
        }
    }

    // Reports failed responses, logs the response, then forwards it once to the delegate.
    @Override
    public final void onResponse(Response response) {
        if (1 != response.getCode()) {
            Map<String, String> stat = new HashMap<>();
            stat.put("failMsg", response.getMsg());
            BookIdeaData.getInstance().getStatListener().onStat(stat);
        }
        LogUtil.log("router_response", response.toString());
        if (delegate != null) {
            delegate.onResponse(response);
            // Clearing the delegate makes delivery one-shot, so later responses are only reported
            // and logged until setDelegate runs again.
            delegate = null;
        }
    }
}
