/*
 * Runs on the worker thread that DfpManager.startRequest starts. With no context set it fails fast
 * with code -3; otherwise it records the package name, loads the id provider for that package, and
 * then runs the manager's request on this same thread. Any throwable, including one thrown by the
 * callback or a null callback, is only logged, so the caller then receives no callback.
 */
package ad.dfp;

import dfputil.ExceptionLogger;

import dfpstore.DfpIdProvider;

public final class DfpInitTask implements Runnable {
    public DfpManager manager;

    public DfpInitTask(DfpManager parent) {
        this.manager = parent;
    }

    @Override
    public final void run() {
        try {
            if (DfpManager.getContext(manager) == null) {
                DfpCallback cb = DfpManager.getCallback(manager);
                cb.onFailure(-3, "parameter error");
                return;
            }
            DfpManager.setPackageName(manager, DfpManager.getContext(manager).getPackageName());
            DfpIdProvider.getInstance().load(DfpManager.getPackageName(manager));
            DfpManager.dispatchRequest(manager, DfpManager.getCallback(manager));
        } catch (Throwable t) {
            ExceptionLogger.logException(t);
        }
    }
}
