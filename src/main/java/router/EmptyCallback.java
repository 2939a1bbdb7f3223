/*
 * Callback whose response handler ignores every response, usable as a do-nothing delegate.
 */
package router;

import com.nearme.instant.router.callback.Callback;

public final class EmptyCallback extends Callback {
    @Override
    public final void onResponse(Response response) {
    }
}
