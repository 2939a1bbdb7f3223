package network;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the binders of a caller's requests so that they can all be released together.
 */
public class CallbackHelper {
    public final List<Callback2> binders = new ArrayList<>();

    public synchronized void add(Callback2 binder) {
        if (!binders.contains(binder)) {
            binders.add(binder);
        }
    }

    /** Releases every binder (their results are then dropped) and forgets them. */
    public synchronized void clear() {
        for (Callback2 binder : binders) {
            binder.release();
        }
        binders.clear();
    }
}
